// Stand-in for ChatKit (com.stfalcon.chatkit): MessageContentType, marking messages with special content.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
    interface Image extends IMessage {
        String getImageUrl();
    }
}
