package com.garralio.slots.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpRequestBuilder;

/**
 * Talks to the leaderboard server over HTTP: submits the encoded player data and gets back the
 * player's rank, and loads the top rows as JSON. Answers reach listener on the render thread.
 * The server address is the system property slots.leaderboard, by default this machine.
 */
public class LeaderboardManager {

    public interface LeaderboardEvent {
        void gotNewRank(int rank);
        void gotLeaderboard(String json);
    }

    public LeaderboardEvent listener;

    private final String server = System.getProperty("slots.leaderboard", "http://localhost:8089/");

    /**
     * @param data PlayerData as JSON, Base64 encoded, then reversed
     */
    public void submitData(String data) {
        send(new HttpRequestBuilder().newRequest().method(Net.HttpMethods.POST).url(server + "submit").content(data).build(), true);
    }

    public void loadLeaders() {
        send(new HttpRequestBuilder().newRequest().method(Net.HttpMethods.GET).url(server + "leaders").build(), false);
    }

    private void send(final Net.HttpRequest request, final boolean rank) {
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                final int status = httpResponse.getStatus().getStatusCode();
                final String body = httpResponse.getResultAsString();
                if (status != 200) {
                    Gdx.app.log("leaderboard", request.getUrl() + " answered " + status);
                    return;
                }
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The listener in place when the answer arrives gets it.
                        if (listener == null) return;
                        try {
                            if (rank) listener.gotNewRank(Integer.parseInt(body.trim()));
                            else listener.gotLeaderboard(body);
                        } catch (NumberFormatException e) {
                            Gdx.app.log("leaderboard", "bad rank: " + body);
                        }
                    }
                });
            }

            @Override
            public void failed(Throwable t) {
                Gdx.app.log("leaderboard", request.getUrl() + " failed: " + t);
            }

            @Override
            public void cancelled() {
                Gdx.app.log("leaderboard", request.getUrl() + " cancelled");
            }
        });
    }
}
