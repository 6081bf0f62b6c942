package com.melvevik.oussamaansalmane;

/** The kind of player the screens run AudioService as; they only play streams. */
public enum PlayerType {
    STREAM
}
