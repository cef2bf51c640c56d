// Stand-in for ChatKit (com.stfalcon.chatkit): MessageHolders, the layouts the message list inflates for incoming
// and outgoing text messages.
package com.stfalcon.chatkit.messages;

public class MessageHolders {
    int incomingTextLayout;
    int outcomingTextLayout;

    public MessageHolders setIncomingTextLayout(int layout) {
        incomingTextLayout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextLayout(int layout) {
        outcomingTextLayout = layout;
        return this;
    }
}
