package net.mivorio.dev260045.app472738;

/**
 * How the player takes remote tracks.
 */
public enum PlayerType
{
    STREAM
}
