package app.session.proto;

import com.google.protobuf.MessageLiteOrBuilder;

public interface PeerMarkerOrBuilder extends MessageLiteOrBuilder {
}
