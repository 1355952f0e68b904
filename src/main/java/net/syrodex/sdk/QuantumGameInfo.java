package net.syrodex.sdk;

/**
 * A game as the SDK lists it to the app.
 */
public class QuantumGameInfo {
    public int gameId;
    public String name;
}
