package net.syrodex.sdk;

/**
 * Calls a running game makes to the app through the JS bridge, delivered on the UI thread.
 */
public interface SyroDexApi {
    void onLoadComplete();

    void loadGameProgress(float progress);

    void sound(double musicVolume, double soundVolume);

    void pay();

    void closeGame();

    void gameEvent(String eventName, String eventData);
}
