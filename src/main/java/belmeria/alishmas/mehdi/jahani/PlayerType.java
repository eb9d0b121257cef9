/*
 * Single-value enum whose name is stored in preferences and read back by valueOf.
 */
package belmeria.alishmas.mehdi.jahani;

/**
 * How tracks are played: STREAM plays them from their source.
 */
public enum PlayerType {
    STREAM
}
