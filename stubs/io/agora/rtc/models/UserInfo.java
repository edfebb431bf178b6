/*
 * Stand-in for the Agora RTC SDK 3.x (io.agora.rtc.models): what a channel tells of a user.
 */
package io.agora.rtc.models;

public class UserInfo {
    public int uid;
    public String userAccount;
}
