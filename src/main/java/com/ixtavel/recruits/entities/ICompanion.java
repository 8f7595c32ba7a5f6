package com.ixtavel.recruits.entities;

/**
 * A recruit that is listed among its owner's companions.
 */
public interface ICompanion {

    AbstractRecruitEntity get();

    boolean isAtMission();

    String getOwnerName();

    void setOwnerName(String name);
}
