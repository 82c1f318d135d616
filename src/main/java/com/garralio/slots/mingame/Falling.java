/*
 * Runs a drop-the-ball minigame on a Box2D world whose units are the stage's own coordinates. A
 * ball sweeps left and right near the top until the first touch makes it fall through nine
 * spinning bars toward three prize buckets or a ground sensor. The constructor builds the world,
 * the bodies, the camera and the prize labels. act() steps the physics and turns the waiting ball
 * at the edges, and render() draws sprites from the body positions. The contact listener writes
 * the outcome into the shared win field, and gameDone() fades the other labels and reports the
 * prize two seconds later.
 */
package com.garralio.slots.mingame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.garralio.slots.MachineScreen;

import java.util.ArrayList;
import java.util.Random;

public class Falling extends BaseMinigame {

    private OrthographicCamera camera;
    private Body ground;
    /**
     * Holds only the sensor body of each bucket; the tilted side pegs are separate bodies that are
     * not kept. Index i matches values[i] and labels[i].
     */
    private Body[] buckets = new Body[3];
    /**
     * Prize paid for landing in the bucket with the same index.
     */
    private int[] values = new int[3];
    private Label[] labels = new Label[3];

    private float accumulator = 0f;
    /**
     * The physics always advances in 1/300 s steps, whatever the frame time; time not yet
     * simulated stays in accumulator.
     */
    private final float TIME_STEP = 1f / 300f;
    /**
     * Horizontal speed, in stage units per second, of the waiting ball, used for the first push
     * and for each turn in act().
     */
    private final float BALL_SPEED = 200;
    private ArrayList<Body> pads = new ArrayList<>();
    private Random random = new Random();
    /**
     * Outcome of the drop: -1 while undecided, 0 to 2 for a bucket, 4 for the ground. Once set it
     * is never reset, so only the first qualifying contact counts, and render() stops drawing the
     * ball.
     */
    private int win = -1;

    private Box2DDebugRenderer renderer;

    private World world;
    private Body ball;

    public Falling(MachineScreen main) {
        super(main);

        renderer = new Box2DDebugRenderer();
        // Initialize the Box2D physics world
        world = new World(new Vector2(0, -10f), true);

        // Create ground and bounds
        createGroundAndBounds();

        // The ball starts at the left turn point of the sweep (10% of the width, 90% of the
        // height). It is kinematic, so gravity ignores it until touchDown() makes it dynamic; its
        // gravity scale of 100 then turns the world's -10 into -1000 stage units per second
        // squared.
        ball = createBall(getWidth() * 0.1f, getHeight() * 0.9f);
        ball.setLinearVelocity(BALL_SPEED, 0f);

        // Create some pins
        createPads();

        // Create the buckets
        createBuckets();

        // Set up the camera
        setupCamera();

        for (int i = 0; i < 3; i++) {
            // With M = getMaxBetInd(), nextInt gives 0 to M+49; adding M gives M to 2M+49, times
            // 50. For M = 2 that is 100 to 2650 in steps of 50. M+50 must be positive or nextInt
            // throws.
            values[i] = (random.nextInt(main.getMaxBetInd() + 50) + main.getMaxBetInd()) * 50;
            labels[i] = new Label(String.valueOf(values[i]), main.assetMan.getLabelStyle(main.machineData.machineConfig.wheelMinigameFont, main.machineData.machineConfig.wheelMinigameColor));
            // Bucket positions are already in stage units, so they serve directly as label
            // coordinates, centred on the bucket's x.
            labels[i].setPosition(buckets[i].getPosition().x - labels[i].getWidth() / 2f, buckets[i].getPosition().y);
            addActor(labels[i]);
        }

        // Only a dynamic body can touch the buckets or the ground, since Box2D skips contacts
        // between static and kinematic bodies. The contact need not come from the first ball,
        // because touches can spawn more; only the first result counts.
        world.setContactListener(new ContactListener() {
            @Override
            public void beginContact(Contact contact) {
                // The win < 0 guard stops later buckets and the ground check once a result is set,
                // so gameDone() runs at most once.
                for (int i = 0; i < buckets.length; i++) {
                    // Checking if the contact involves one of the buckets
                    if (win < 0 && contact.getFixtureA().equals(buckets[i].getFixtureList().get(0))) {
                        Gdx.app.log("Contact", String.valueOf(i));
                        win = i;
                        gameDone();
                    }
                }

                if (win < 0) {
                    if (contact.getFixtureA().equals(ground.getFixtureList().get(0))) {
                        // 4 lies outside values, so the delayed callback in gameDone() reports 0
                        // for a ground hit.
                        win = 4;
                        gameDone();
                        Gdx.app.log("Contact", "ground");
                    }
                }
            }

            @Override
            public void endContact(Contact contact) {

            }

            @Override
            public void preSolve(Contact contact, Manifold oldManifold) {

            }

            @Override
            public void postSolve(Contact contact, ContactImpulse impulse) {

            }
        });
    }

    /**
     * Called from beginContact with win already set. It fades every label except the winning one;
     * all three fade for the ground, since 4 matches none. After a two second stage delay it
     * reports values[win], or 0 when win is out of range.
     */
    private void gameDone() {
        // fade away all others
        for (int j = 0; j < labels.length; j++) {
            if (win != j) {
                labels[j].addAction(Actions.fadeOut(1f));
            }
        }

        addAction(Actions.delay(2f, Actions.run(new Runnable() {
            @Override
            public void run() {
                if (win >= 0 && win < values.length) {
                    listener.finished(values[win]);
                } else {
                    listener.finished(0);
                }
            }
        })));
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.3f, 0.3f, 0.6f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Advancing the stage here also steps the physics, so the positions drawn below are this
        // frame's.
        act(delta);

        batch.begin();
        batch.flush();

        // The camera spans the viewport with its origin at the bottom-left, so body positions map
        // straight onto the screen.
        batch.setProjectionMatrix(camera.combined);

        // Draw background
        Sprite sprite = main.assetMan.getSprite("minigame/wheel/bg");
        sprite.draw(batch);

        // Draw the pegs
        sprite = main.assetMan.getSprite("drawing/pixel");
        for (Body body : pads) {
            Vector2 position = body.getPosition();
            sprite.setPosition(position.x - sprite.getWidth() / 2f, position.y - sprite.getHeight() / 2f);
            // setAsBox takes half extents, so the pad's halves of 0.15 width and 0.01 height are
            // doubled to get the full bar size the pixel sprite is stretched to.
            float width = getWidth() * 0.15f * 2f;
            float height = getHeight() * 0.01f * 2f;

            sprite.setScale(width / sprite.getWidth(), height / sprite.getHeight());
            // Box2D angles are in radians, sprite rotation in degrees.
            sprite.setRotation(body.getAngle() * MathUtils.radiansToDegrees);
            sprite.draw(batch);
        }

        // Draw the buckets
        sprite = main.assetMan.getSprite("minigame/falling/bowl");
        for (Body body : buckets) {
            Vector2 position = body.getPosition();
            sprite.setPosition(position.x - sprite.getWidth() / 2f, position.y - sprite.getHeight() / 2f);
            // The bowl is drawn larger than the sensor (halves of 0.13 and 0.075 against 0.1 and
            // 0.05), so it also spans the side pegs at 0.12 of the width from the centre.
            float width = getWidth() * 0.13f * 2f;
            float height = getHeight() * 0.075f * 2f;
            sprite.setScale(width / sprite.getWidth(), height / sprite.getHeight());
            sprite.draw(batch);
        }

        // Draw the ball
        Vector2 position = ball.getPosition();
        sprite = main.assetMan.getSprite("minigame/falling/ball");
        if (sprite != null) {
            if (win < 0) { // Do not draw, if already has a result
                sprite.setPosition(position.x - sprite.getWidth() / 2f, position.y - sprite.getHeight() / 2f);
                // The diameter is twice the collision radius of width/50 set in createBall().
                float size = getWidth() / 50f * 2f;
                sprite.setScale(size / sprite.getWidth());
                sprite.setRotation(ball.getAngle() * MathUtils.radiansToDegrees);
                sprite.draw(batch);
            }
        }

        batch.flush();

        super.draw();

        batch.end();
    }

    @Override
    public void act(float delta) {

        super.act(delta);

        accumulator += delta;

        // Always advance with the fixed time step
        while (accumulator >= delta) {
            // Each step advances TIME_STEP with 6 velocity and 2 position iterations. beginContact
            // fires from inside these steps, so win can change here.
            world.step(TIME_STEP, 6, 2);
            accumulator -= TIME_STEP;
        }

        // Only the waiting ball is kinematic. Between 10% and 90% of the width it keeps its
        // velocity, and past either edge it is sent back the other way at BALL_SPEED.
        if (ball.getType() == BodyDef.BodyType.KinematicBody) {
            if (ball.getPosition().x > getWidth() * 0.9f) {
                ball.setLinearVelocity(-BALL_SPEED, 0);
            } else if (ball.getPosition().x < getWidth() * 0.1f) {
                ball.setLinearVelocity(BALL_SPEED, 0);
            }
        }

    }

    /**
     * Builds the ground sensor and the two side walls as static bodies, stores the ground for the
     * contact listener and returns the right wall.
     */
    private Body createGroundAndBounds() {
        BodyDef bodyDef = new BodyDef();
        bodyDef.position.set(new Vector2(0, 0));
        ground = world.createBody(bodyDef);

        PolygonShape groundBox = new PolygonShape();
        // The box is centred on the origin and uses half extents, so its top edge sits at one
        // tenth of the height, the level the buckets rest on.
        groundBox.setAsBox(getWidth(), getHeight() / 10f);
        Fixture fixture = ground.createFixture(groundBox, 0.0f);
        // As a sensor the floor reports contact to the listener without stopping the ball.
        fixture.setSensor(true);  // Make the floor a sensor
        groundBox.dispose();

        // Create left wall
        BodyDef leftWallDef = new BodyDef();
        leftWallDef.position.set(new Vector2(0, 0));
        Body leftWall = world.createBody(leftWallDef);
        PolygonShape leftWallBox = new PolygonShape();
        // A half height equal to the full height, centred on y = 0, makes the wall reach from
        // below the screen up to its top edge.
        leftWallBox.setAsBox(0, getHeight());
        leftWall.createFixture(leftWallBox, 0.0f);
        leftWallBox.dispose();

        // Create right wall
        BodyDef rightWallDef = new BodyDef();
        rightWallDef.position.set(new Vector2(getWidth(), 0));
        Body rightWall = world.createBody(rightWallDef);
        PolygonShape rightWallBox = new PolygonShape();
        rightWallBox.setAsBox(0, getHeight());
        rightWall.createFixture(rightWallBox, 0.0f);
        rightWallBox.dispose();

        return rightWall;
    }

    /**
     * Creates a 3 by 3 grid of kinematic bars at 20, 50 and 80 percent of the width and 30, 50 and
     * 70 percent of the height. A coin toss per column sets the spin direction at 1 rad/s, shared
     * by every bar in that column, and each bar starts at a random angle.
     */
    private void createPads() {

        float[] pos = new float[]{0.2f, 0.5f, 0.8f};
        float[] ypos = new float[]{0.3f, 0.5f, 0.7f};

        for (int i = 0; i < 3; i++) {
            float speed;
            if (Math.random() > 0.5) {
                speed = 1;
            } else {
                speed = -1;
            }
            for (int j = 0; j < 3; j++) {
                BodyDef bodyDef = new BodyDef();
                bodyDef.position.set(new Vector2(getWidth() * pos[i], getHeight() * ypos[j]));
                bodyDef.angle = (float) (Math.random() * Math.PI * 2f);
                bodyDef.type = BodyDef.BodyType.KinematicBody;

                Body body = world.createBody(bodyDef);
                PolygonShape polygonShape = new PolygonShape();
                polygonShape.setAsBox(getWidth() * 0.15f, getHeight() * 0.01f);
                body.createFixture(polygonShape, 0.0f);
                polygonShape.dispose();

                body.setAngularVelocity(speed);
                pads.add(body);
            }
        }
    }

    /**
     * For each bucket, creates a sensor body plus two static tilted side pegs; only the sensor
     * goes into buckets.
     */
    private void createBuckets() {

        float[] pos = new float[]{0.18f, 0.5f, 0.82f};

        for (int i = 0; i < 3; i++) {

            BodyDef bodyDef = new BodyDef();
            // A centre height of 0.1h + 0.025h = 0.125h puts the bucket just above the ground's
            // top edge at 0.1h.
            bodyDef.position.set(new Vector2(getWidth() * pos[i], getHeight() / 10f + getHeight() * 0.025f));
            bodyDef.type = BodyDef.BodyType.KinematicBody;

            Body body = world.createBody(bodyDef);
            PolygonShape polygonShape = new PolygonShape();
            polygonShape.setAsBox(getWidth() * 0.1f, getHeight() * 0.05f);

            Fixture fixture = body.createFixture(polygonShape, 0.0f);
            fixture.setSensor(true);
            polygonShape.dispose();

            buckets[i] = body;

            // Create left peg
            BodyDef leftPegDef = new BodyDef();
            // The pegs stand 0.12 of the width to each side, just outside the sensor's half width
            // of 0.1. Angles of +0.13 and -0.13 rad lean both tops outward.
            leftPegDef.position.set(new Vector2(bodyDef.position.x - getWidth() * 0.12f, bodyDef.position.y));
            leftPegDef.angle = 0.13f;
            body = world.createBody(leftPegDef);
            PolygonShape leftPegBox = new PolygonShape();
            leftPegBox.setAsBox(0, getHeight() * 0.06f);
            body.createFixture(leftPegBox, 0.0f);
            leftPegBox.dispose();

            BodyDef rightPegDef = new BodyDef();
            rightPegDef.position.set(new Vector2(bodyDef.position.x + getWidth() * 0.12f, bodyDef.position.y));
            rightPegDef.angle = -0.13f;
            body = world.createBody(rightPegDef);
            PolygonShape rightPegBox = new PolygonShape();
            rightPegBox.setAsBox(0, getHeight() * 0.06f);
            body.createFixture(rightPegBox, 0.0f);
            rightPegBox.dispose();

        }
    }

    /**
     * Creates a bouncy circle of radius width/50 at (x, y). The body comes back kinematic, so
     * callers switch it to dynamic to drop it.
     */
    private Body createBall(float x, float y) {
        BodyDef bodyDef = new BodyDef();
        bodyDef.position.set(new Vector2(x, y));
        Body body = world.createBody(bodyDef);
        CircleShape circleShape = new CircleShape();
        circleShape.setRadius(getWidth() / 50f);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = circleShape;
        fixtureDef.isSensor = false; // Keep it as a regular shape to respond to collisions
        fixtureDef.density = 1f;
        fixtureDef.friction = 100.5f;
        fixtureDef.restitution = 0.5f; // Make it bouncy

        body.setGravityScale(100);
        body.setType(BodyDef.BodyType.KinematicBody);
        body.createFixture(fixtureDef);

        circleShape.dispose();

        return body;
    }

    private void setupCamera() {
        camera = new OrthographicCamera(getViewport().getWorldWidth(), getViewport().getWorldHeight());
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
        camera.update();
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        Vector3 touchPoint = new Vector3();
        // unproject turns screen pixels, whose y grows downward, into world coordinates for
        // spawning extra balls.
        camera.unproject(touchPoint.set(x, y, 0));

        // The first touch only releases the waiting ball from its sweep. Each later touch spawns
        // another dynamic ball at the touched point, and the contact listener counts it like the
        // first.
        if (ball.getType() == BodyDef.BodyType.KinematicBody) {
            ball.setType(BodyDef.BodyType.DynamicBody);
        } else {
            Body nball = createBall(touchPoint.x, touchPoint.y);
            nball.setType(BodyDef.BodyType.DynamicBody);
        }

        return super.touchDown(x, y, pointer, button);
    }

    /**
     * The world is stepped after the finished callback in the same act(), so it is released with
     * the stage, after that frame.
     */
    @Override
    protected void release() {
        super.release();
        world.dispose();
        renderer.dispose();
    }
}
