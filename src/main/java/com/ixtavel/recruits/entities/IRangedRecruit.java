package com.ixtavel.recruits.entities;

/**
 * A recruit that fights from afar.
 */
public interface IRangedRecruit {

    /** Has a ranged weapon and something to shoot with it. */
    boolean canShootNow();
}
