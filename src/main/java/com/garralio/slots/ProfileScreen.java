/*
 * Lets the player edit their name and pick an avatar, writing every change straight into the
 * PlayerData object passed in, which the owner shares with other screens. The constructor lays out
 * a dimmed background, a close button, the current avatar, a name field and a grid of selectable
 * avatars. Click and key listeners change PlayerData and refresh the large avatar image. Closing,
 * by button or Back key, is only reported through the Events listener, which the owner must
 * assign.
 */
package com.garralio.slots;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.garralio.slots.machine.config.MachineConfig;
import com.garralio.slots.machine.config.PlayerData;
import com.garralio.slots.util.AssetMan;
import com.garralio.slots.util.SecondScreen;

public class ProfileScreen extends SecondScreen implements Screen {
    private final SpriteBatch batch;
    /**
     * Assigned by the owner after construction; while it is null, close requests from the button
     * and the Back key are ignored.
     */
    public Events listener;
    private final AssetMan assetMan;
    private final PlayerData playerData;
    /**
     * Large image of the chosen avatar; the grid's click handlers swap its drawable when a new
     * avatar is picked.
     */
    private final Image avatar;

    public interface Events {
        void close();
    }

    public ProfileScreen(AssetMan assetMan, PlayerData playerData, MachineConfig mc) {
        // Uses the same base world size as MachineScreen, so every position below is in that world
        // space rather than in pixels.
        super(new StretchViewport(MachineScreen.viewPortBaseSize.x, MachineScreen.viewPortBaseSize.y));

        this.assetMan = assetMan;
        this.playerData = playerData;
        batch = new SpriteBatch();

        Image back = new Image(assetMan.getDrawable("modal_background"));
        back.setBounds(0, 0, getWidth(), getHeight());
        addActor(back);

        final Drawable close = assetMan.getDrawable("common/buttons/close");
        ImageButton.ImageButtonStyle ibs = new ImageButton.ImageButtonStyle();
        ibs.imageDown = close;
        ibs.imageUp = close;
        final ImageButton button = new ImageButton(ibs);
        // Top-right corner with a 10-unit margin on both edges.
        button.setPosition(getWidth() - button.getWidth() - 10, getHeight() - button.getHeight() - 10);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if(listener != null) {
                    listener.close();
                }
            }
        });
        addActor(button);

        // Avatar drawables are looked up by number, so avatar 3 loads "common/avatars/3".
        avatar = new Image(assetMan.getDrawable("common/avatars/" + String.valueOf(playerData.avatar)));
        avatar.setPosition(10, getHeight() - avatar.getHeight() - 10);
        addActor(avatar);

        Drawable pixel = assetMan.getDrawable("drawing/pixel");
        Drawable blackpixel = assetMan.getDrawable("drawing/blackpixel");
        // Black text with blackpixel as the cursor and pixel as both the selection and the
        // background.
        TextField.TextFieldStyle tfs = new TextField.TextFieldStyle(assetMan.getFont(mc.profileScreenFont), Color.BLACK, blackpixel, pixel, pixel);
        final TextField textField = new TextField(playerData.name, tfs);
        // Leaves room for three avatar widths; the field then starts 1.2 avatar widths in, just
        // right of the avatar.
        textField.setWidth(getWidth() - avatar.getWidth() * 3);
        textField.setMaxLength(16);
        textField.setPosition(avatar.getWidth() * 1.2f, getHeight() - textField.getHeight() * 1.4f);
        textField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(TextField textField, char c) {
                // Copies the text on every keystroke, so PlayerData always holds the current name
                // with no confirm step.
                ProfileScreen.this.playerData.name = textField.getText();
            }
        });
        addActor(textField);

        float x = 10;
        // The grid starts below the large avatar, twice its height plus 30 units lower.
        float y = avatar.getY() - avatar.getHeight()*2 - 30;
        // Tries avatar numbers 1 to maxAvatars inclusive; numbers with no drawable are skipped
        // without leaving a gap.
        for(int i = 1; i < mc.maxAvatars+1; i++) {
            Drawable face = assetMan.getDrawable("common/avatars/" + String.valueOf(i));
            if(face != null) {
                final Image img = new Image(face);
                // Thumbnails are drawn at twice their natural size.
                img.setSize(img.getWidth() * 2, img.getHeight() * 2);
                img.setPosition(x, y);
                addActor(img);
                x += img.getWidth() + 10;
                // Wraps before the next thumbnail would pass the right edge, using this image's
                // width as its estimate. With width 480 and 100-wide thumbnails, x goes 10, 120,
                // 230, 340, 450; 550 > 480, so the row resets to x = 10 and moves down 110.
                if(img.getWidth() + x > getWidth()) {
                    x = 10;
                    y -= img.getHeight() + 10;
                }
                // Stores the avatar number as the actor name so the click handler can read it
                // back.
                img.setName(String.valueOf(i));
                img.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        super.clicked(event, x, y);
                        // Parses the name back into the number and saves it, then reloads the
                        // large avatar from the same path scheme.
                        ProfileScreen.this.playerData.avatar = Integer.valueOf(img.getName());
                        ProfileScreen.this.avatar.setDrawable(ProfileScreen.this.assetMan.getDrawable("common/avatars/" + String.valueOf(ProfileScreen.this.playerData.avatar)));
                    }
                });
            }
        }
    }

    // Go back if Back pressed
    @Override
    public boolean keyUp(int keycode) {
        // Requests close but returns false, so the Back key is reported as not handled.
        if(keycode == Input.Keys.BACK) {
            if(listener != null) {
                listener.close();
            }
            return false;
        } else {
            return super.keyUp(keycode);
        }
    }

    @Override
    public void show() {
        // Takes input while shown and catches Back so it reaches keyUp instead of the system.
        Gdx.input.setInputProcessor(this);
        Gdx.input.setCatchBackKey(true);
    }

    @Override
    public void render(float delta) {
        // Clears to a dark blue before anything is drawn.
        Gdx.gl.glClearColor(0, 0, 0.1f, 0.9f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        super.act();

        batch.begin();
        // The background inherited from SecondScreen is optional; when present it is tinted to 30%
        // brightness.
        if(background != null) {
            background.setColor(0.3f, 0.3f, 0.3f, 1.0f);
            background.draw(batch);
        }

        // Flushes the dimmed background so it lands beneath the stage's actors.
        batch.flush();
        super.draw();

        batch.end();
    }

    @Override
    public void resize(int width, int height) {
        // Restores the base world size on every resize and recentres the camera, keeping layout
        // coordinates fixed.
        StretchViewport vp = (StretchViewport) super.getViewport();
        vp.setWorldSize(MachineScreen.viewPortBaseSize.x, MachineScreen.viewPortBaseSize.y);
        vp.update(width, height, true);
    }

    /**
     * No work is needed on pause, resume or hide.
     */
    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }
}
