// Stand-in for ChatKit (com.stfalcon.chatkit): IUser, a message's author as the message list reads it.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
