package com.cn.garvefen.event.netty.bean;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class RTMessageProtoOuterClass {
    private RTMessageProtoOuterClass() {
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }


    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }
    public interface RTMessageProtoOrBuilder extends
            MessageOrBuilder {

        /**
         * <pre>
         *消息体
         * </pre>
         *
         * <code>.protocol.MessageRequest messageRequest = 1;</code>
         */
        boolean hasMessageRequest();

        /**
         * <pre>
         *消息体
         * </pre>
         *
         * <code>.protocol.MessageRequest messageRequest = 1;</code>
         */
        MessageRequest getMessageRequest();

        /**
         * <pre>
         *消息体
         * </pre>
         *
         * <code>.protocol.MessageRequest messageRequest = 1;</code>
         */
        MessageRequestOrBuilder getMessageRequestOrBuilder();

        /**
         * <pre>
         *注册信息
         * </pre>
         *
         * <code>.protocol.RegisterInfo registerInfo = 2;</code>
         */
        boolean hasRegisterInfo();

        /**
         * <pre>
         *注册信息
         * </pre>
         *
         * <code>.protocol.RegisterInfo registerInfo = 2;</code>
         */
        RegisterInfo getRegisterInfo();

        /**
         * <pre>
         *注册信息
         * </pre>
         *
         * <code>.protocol.RegisterInfo registerInfo = 2;</code>
         */
        RegisterInfoOrBuilder getRegisterInfoOrBuilder();
    }
    /**
     * Protobuf type {@code protocol.RTMessageProto}
     */
    public  static final class RTMessageProto extends
            GeneratedMessageV3 implements
            RTMessageProtoOrBuilder {
    private static final long serialVersionUID = 0L;
        // Use RTMessageProto.newBuilder() to construct.
        private RTMessageProto(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }
        private RTMessageProto() {
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return UnknownFieldSet.getDefaultInstance();
        }
        private RTMessageProto(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            MessageRequest.Builder subBuilder = null;
                            if (messageRequest_ != null) {
                                subBuilder = messageRequest_.toBuilder();
                            }
                            messageRequest_ = input.readMessage(MessageRequest.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(messageRequest_);
                                messageRequest_ = subBuilder.buildPartial();
                            }

                            break;
                        }
                        case 18: {
                            RegisterInfo.Builder subBuilder = null;
                            if (registerInfo_ != null) {
                                subBuilder = registerInfo_.toBuilder();
                            }
                            registerInfo_ = input.readMessage(RegisterInfo.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(registerInfo_);
                                registerInfo_ = subBuilder.buildPartial();
                            }

                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            return RTMessageProtoOuterClass.internal_static_protocol_RTMessageProto_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return RTMessageProtoOuterClass.internal_static_protocol_RTMessageProto_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            RTMessageProto.class, Builder.class);
        }

        public static final int MESSAGEREQUEST_FIELD_NUMBER = 1;
        private MessageRequest messageRequest_;
        /**
         * <pre>
         *消息体
         * </pre>
         *
         * <code>.protocol.MessageRequest messageRequest = 1;</code>
         */
        public boolean hasMessageRequest() {
            return messageRequest_ != null;
        }
        /**
         * <pre>
         *消息体
         * </pre>
         *
         * <code>.protocol.MessageRequest messageRequest = 1;</code>
         */
        public MessageRequest getMessageRequest() {
            return messageRequest_ == null ? MessageRequest.getDefaultInstance() : messageRequest_;
        }
        /**
         * <pre>
         *消息体
         * </pre>
         *
         * <code>.protocol.MessageRequest messageRequest = 1;</code>
         */
        @Override
        public MessageRequestOrBuilder getMessageRequestOrBuilder() {
            return getMessageRequest();
        }

        public static final int REGISTERINFO_FIELD_NUMBER = 2;
        private RegisterInfo registerInfo_;
        /**
         * <pre>
         *注册信息
         * </pre>
         *
         * <code>.protocol.RegisterInfo registerInfo = 2;</code>
         */
        public boolean hasRegisterInfo() {
            return registerInfo_ != null;
        }
        /**
         * <pre>
         *注册信息
         * </pre>
         *
         * <code>.protocol.RegisterInfo registerInfo = 2;</code>
         */
        public RegisterInfo getRegisterInfo() {
            return registerInfo_ == null ? RegisterInfo.getDefaultInstance() : registerInfo_;
        }
        /**
         * <pre>
         *注册信息
         * </pre>
         *
         * <code>.protocol.RegisterInfo registerInfo = 2;</code>
         */
        @Override
        public RegisterInfoOrBuilder getRegisterInfoOrBuilder() {
            return getRegisterInfo();
        }

        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (messageRequest_ != null) {
                output.writeMessage(1, getMessageRequest());
            }
            if (registerInfo_ != null) {
                output.writeMessage(2, getRegisterInfo());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (messageRequest_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(1, getMessageRequest());
            }
            if (registerInfo_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(2, getRegisterInfo());
            }
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof RTMessageProto)) {
                return super.equals(obj);
            }
            RTMessageProto other = (RTMessageProto) obj;

            boolean result = true;
            result = result && (hasMessageRequest() == other.hasMessageRequest());
            if (hasMessageRequest()) {
                result = result && getMessageRequest()
                        .equals(other.getMessageRequest());
            }
            result = result && (hasRegisterInfo() == other.hasRegisterInfo());
            if (hasRegisterInfo()) {
                result = result && getRegisterInfo()
                        .equals(other.getRegisterInfo());
            }
            return result;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptorForType().hashCode();
            if (hasMessageRequest()) {
                hash = (37 * hash) + MESSAGEREQUEST_FIELD_NUMBER;
                hash = (53 * hash) + getMessageRequest().hashCode();
            }
            if (hasRegisterInfo()) {
                hash = (37 * hash) + REGISTERINFO_FIELD_NUMBER;
                hash = (53 * hash) + getRegisterInfo().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static RTMessageProto parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static RTMessageProto parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static RTMessageProto parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static RTMessageProto parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static RTMessageProto parseFrom(java.io.InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static RTMessageProto parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static RTMessageProto parseDelimitedFrom(java.io.InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static RTMessageProto parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static RTMessageProto parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static RTMessageProto parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(RTMessageProto prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code protocol.RTMessageProto}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                RTMessageProtoOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
                return RTMessageProtoOuterClass.internal_static_protocol_RTMessageProto_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return RTMessageProtoOuterClass.internal_static_protocol_RTMessageProto_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                RTMessageProto.class, Builder.class);
            }

            // Construct using com.cn.garvefen.event.netty.bean.RTMessageProtoOuterClass.RTMessageProto.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (RTMessageProto.alwaysUseFieldBuilders) {
                }
            }
            @Override
            public Builder clear() {
                super.clear();
                if (messageRequestBuilder_ == null) {
                    messageRequest_ = null;
                } else {
                    messageRequest_ = null;
                    messageRequestBuilder_ = null;
                }
                if (registerInfoBuilder_ == null) {
                    registerInfo_ = null;
                } else {
                    registerInfo_ = null;
                    registerInfoBuilder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return RTMessageProtoOuterClass.internal_static_protocol_RTMessageProto_descriptor;
            }

            @Override
            public RTMessageProto getDefaultInstanceForType() {
                return RTMessageProto.getDefaultInstance();
            }

            @Override
            public RTMessageProto build() {
                RTMessageProto result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public RTMessageProto buildPartial() {
                RTMessageProto result = new RTMessageProto(this);
                if (messageRequestBuilder_ == null) {
                    result.messageRequest_ = messageRequest_;
                } else {
                    result.messageRequest_ = messageRequestBuilder_.build();
                }
                if (registerInfoBuilder_ == null) {
                    result.registerInfo_ = registerInfo_;
                } else {
                    result.registerInfo_ = registerInfoBuilder_.build();
                }
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return (Builder) super.clone();
            }
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return (Builder) super.setField(field, value);
            }
            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }
            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }
            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }
            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof RTMessageProto) {
                    return mergeFrom((RTMessageProto)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(RTMessageProto other) {
                if (other == RTMessageProto.getDefaultInstance()) return this;
                if (other.hasMessageRequest()) {
                    mergeMessageRequest(other.getMessageRequest());
                }
                if (other.hasRegisterInfo()) {
                    mergeRegisterInfo(other.getRegisterInfo());
                }
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                RTMessageProto parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (RTMessageProto) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private MessageRequest messageRequest_ = null;
            private SingleFieldBuilderV3<
                    MessageRequest, MessageRequest.Builder, MessageRequestOrBuilder> messageRequestBuilder_;
            /**
             * <pre>
             *消息体
             * </pre>
             *
             * <code>.protocol.MessageRequest messageRequest = 1;</code>
             */
            public boolean hasMessageRequest() {
                return messageRequestBuilder_ != null || messageRequest_ != null;
            }
            /**
             * <pre>
             *消息体
             * </pre>
             *
             * <code>.protocol.MessageRequest messageRequest = 1;</code>
             */
            public MessageRequest getMessageRequest() {
                if (messageRequestBuilder_ == null) {
                    return messageRequest_ == null ? MessageRequest.getDefaultInstance() : messageRequest_;
                } else {
                    return messageRequestBuilder_.getMessage();
                }
            }
            /**
             * <pre>
             *消息体
             * </pre>
             *
             * <code>.protocol.MessageRequest messageRequest = 1;</code>
             */
            public Builder setMessageRequest(MessageRequest value) {
                if (messageRequestBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    messageRequest_ = value;
                    onChanged();
                } else {
                    messageRequestBuilder_.setMessage(value);
                }

                return this;
            }
            /**
             * <pre>
             *消息体
             * </pre>
             *
             * <code>.protocol.MessageRequest messageRequest = 1;</code>
             */
            public Builder setMessageRequest(
                    MessageRequest.Builder builderForValue) {
                if (messageRequestBuilder_ == null) {
                    messageRequest_ = builderForValue.build();
                    onChanged();
                } else {
                    messageRequestBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }
            /**
             * <pre>
             *消息体
             * </pre>
             *
             * <code>.protocol.MessageRequest messageRequest = 1;</code>
             */
            public Builder mergeMessageRequest(MessageRequest value) {
                if (messageRequestBuilder_ == null) {
                    if (messageRequest_ != null) {
                        messageRequest_ =
                                MessageRequest.newBuilder(messageRequest_).mergeFrom(value).buildPartial();
                    } else {
                        messageRequest_ = value;
                    }
                    onChanged();
                } else {
                    messageRequestBuilder_.mergeFrom(value);
                }

                return this;
            }
            /**
             * <pre>
             *消息体
             * </pre>
             *
             * <code>.protocol.MessageRequest messageRequest = 1;</code>
             */
            public Builder clearMessageRequest() {
                if (messageRequestBuilder_ == null) {
                    messageRequest_ = null;
                    onChanged();
                } else {
                    messageRequest_ = null;
                    messageRequestBuilder_ = null;
                }

                return this;
            }
            /**
             * <pre>
             *消息体
             * </pre>
             *
             * <code>.protocol.MessageRequest messageRequest = 1;</code>
             */
            public MessageRequest.Builder getMessageRequestBuilder() {

                onChanged();
                return getMessageRequestFieldBuilder().getBuilder();
            }
            /**
             * <pre>
             *消息体
             * </pre>
             *
             * <code>.protocol.MessageRequest messageRequest = 1;</code>
             */
            @Override
            public MessageRequestOrBuilder getMessageRequestOrBuilder() {
                if (messageRequestBuilder_ != null) {
                    return messageRequestBuilder_.getMessageOrBuilder();
                } else {
                    return messageRequest_ == null ?
                            MessageRequest.getDefaultInstance() : messageRequest_;
                }
            }
            /**
             * <pre>
             *消息体
             * </pre>
             *
             * <code>.protocol.MessageRequest messageRequest = 1;</code>
             */
            private SingleFieldBuilderV3<
                    MessageRequest, MessageRequest.Builder, MessageRequestOrBuilder>
            getMessageRequestFieldBuilder() {
                if (messageRequestBuilder_ == null) {
                    messageRequestBuilder_ = new SingleFieldBuilderV3<
                            MessageRequest, MessageRequest.Builder, MessageRequestOrBuilder>(
                            getMessageRequest(),
                            getParentForChildren(),
                            isClean());
                    messageRequest_ = null;
                }
                return messageRequestBuilder_;
            }

            private RegisterInfo registerInfo_ = null;
            private SingleFieldBuilderV3<
                    RegisterInfo, RegisterInfo.Builder, RegisterInfoOrBuilder> registerInfoBuilder_;
            /**
             * <pre>
             *注册信息
             * </pre>
             *
             * <code>.protocol.RegisterInfo registerInfo = 2;</code>
             */
            public boolean hasRegisterInfo() {
                return registerInfoBuilder_ != null || registerInfo_ != null;
            }
            /**
             * <pre>
             *注册信息
             * </pre>
             *
             * <code>.protocol.RegisterInfo registerInfo = 2;</code>
             */
            public RegisterInfo getRegisterInfo() {
                if (registerInfoBuilder_ == null) {
                    return registerInfo_ == null ? RegisterInfo.getDefaultInstance() : registerInfo_;
                } else {
                    return registerInfoBuilder_.getMessage();
                }
            }
            /**
             * <pre>
             *注册信息
             * </pre>
             *
             * <code>.protocol.RegisterInfo registerInfo = 2;</code>
             */
            public Builder setRegisterInfo(RegisterInfo value) {
                if (registerInfoBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    registerInfo_ = value;
                    onChanged();
                } else {
                    registerInfoBuilder_.setMessage(value);
                }

                return this;
            }
            /**
             * <pre>
             *注册信息
             * </pre>
             *
             * <code>.protocol.RegisterInfo registerInfo = 2;</code>
             */
            public Builder setRegisterInfo(
                    RegisterInfo.Builder builderForValue) {
                if (registerInfoBuilder_ == null) {
                    registerInfo_ = builderForValue.build();
                    onChanged();
                } else {
                    registerInfoBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }
            /**
             * <pre>
             *注册信息
             * </pre>
             *
             * <code>.protocol.RegisterInfo registerInfo = 2;</code>
             */
            public Builder mergeRegisterInfo(RegisterInfo value) {
                if (registerInfoBuilder_ == null) {
                    if (registerInfo_ != null) {
                        registerInfo_ =
                                RegisterInfo.newBuilder(registerInfo_).mergeFrom(value).buildPartial();
                    } else {
                        registerInfo_ = value;
                    }
                    onChanged();
                } else {
                    registerInfoBuilder_.mergeFrom(value);
                }

                return this;
            }
            /**
             * <pre>
             *注册信息
             * </pre>
             *
             * <code>.protocol.RegisterInfo registerInfo = 2;</code>
             */
            public Builder clearRegisterInfo() {
                if (registerInfoBuilder_ == null) {
                    registerInfo_ = null;
                    onChanged();
                } else {
                    registerInfo_ = null;
                    registerInfoBuilder_ = null;
                }

                return this;
            }
            /**
             * <pre>
             *注册信息
             * </pre>
             *
             * <code>.protocol.RegisterInfo registerInfo = 2;</code>
             */
            public RegisterInfo.Builder getRegisterInfoBuilder() {

                onChanged();
                return getRegisterInfoFieldBuilder().getBuilder();
            }
            /**
             * <pre>
             *注册信息
             * </pre>
             *
             * <code>.protocol.RegisterInfo registerInfo = 2;</code>
             */
            @Override
            public RegisterInfoOrBuilder getRegisterInfoOrBuilder() {
                if (registerInfoBuilder_ != null) {
                    return registerInfoBuilder_.getMessageOrBuilder();
                } else {
                    return registerInfo_ == null ?
                            RegisterInfo.getDefaultInstance() : registerInfo_;
                }
            }
            /**
             * <pre>
             *注册信息
             * </pre>
             *
             * <code>.protocol.RegisterInfo registerInfo = 2;</code>
             */
            private SingleFieldBuilderV3<
                    RegisterInfo, RegisterInfo.Builder, RegisterInfoOrBuilder>
            getRegisterInfoFieldBuilder() {
                if (registerInfoBuilder_ == null) {
                    registerInfoBuilder_ = new SingleFieldBuilderV3<
                            RegisterInfo, RegisterInfo.Builder, RegisterInfoOrBuilder>(
                            getRegisterInfo(),
                            getParentForChildren(),
                            isClean());
                    registerInfo_ = null;
                }
                return registerInfoBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return this;
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return this;
            }


        }

        private static final RTMessageProto DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new RTMessageProto();
        }

        public static RTMessageProto getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<RTMessageProto>
                PARSER = new AbstractParser<RTMessageProto>() {
            @Override
            public RTMessageProto parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new RTMessageProto(input, extensionRegistry);
            }
        };

        public static Parser<RTMessageProto> parser() {
            return PARSER;
        }

        @Override
        public Parser<RTMessageProto> getParserForType() {
            return PARSER;
        }

        @Override
        public RTMessageProto getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    public interface MessageRequestOrBuilder extends
            MessageOrBuilder {

        /**
         * <pre>
         *请求类型
         * </pre>
         *
         * <code>int32 messageType = 1;</code>
         */
        int getMessageType();

        /**
         * <pre>
         *data
         * </pre>
         *
         * <code>bytes messageData = 2;</code>
         */
        ByteString getMessageData();
    }
    /**
     * Protobuf type {@code protocol.MessageRequest}
     */
    public  static final class MessageRequest extends
            GeneratedMessageV3 implements
            MessageRequestOrBuilder {
    private static final long serialVersionUID = 0L;
        // Use MessageRequest.newBuilder() to construct.
        private MessageRequest(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }
        private MessageRequest() {
            messageType_ = 0;
            messageData_ = ByteString.EMPTY;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return UnknownFieldSet.getDefaultInstance();
        }
        private MessageRequest(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {

                            messageType_ = input.readInt32();
                            break;
                        }
                        case 18: {

                            messageData_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            return RTMessageProtoOuterClass.internal_static_protocol_MessageRequest_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return RTMessageProtoOuterClass.internal_static_protocol_MessageRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            MessageRequest.class, Builder.class);
        }

        public static final int MESSAGETYPE_FIELD_NUMBER = 1;
        private int messageType_;
        /**
         * <pre>
         *请求类型
         * </pre>
         *
         * <code>int32 messageType = 1;</code>
         */
        public int getMessageType() {
            return messageType_;
        }

        public static final int MESSAGEDATA_FIELD_NUMBER = 2;
        private ByteString messageData_;
        /**
         * <pre>
         *data
         * </pre>
         *
         * <code>bytes messageData = 2;</code>
         */
        public ByteString getMessageData() {
            return messageData_;
        }

        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (messageType_ != 0) {
                output.writeInt32(1, messageType_);
            }
            if (!messageData_.isEmpty()) {
                output.writeBytes(2, messageData_);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (messageType_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(1, messageType_);
            }
            if (!messageData_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(2, messageData_);
            }
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof MessageRequest)) {
                return super.equals(obj);
            }
            MessageRequest other = (MessageRequest) obj;

            boolean result = true;
            result = result && (getMessageType()
                    == other.getMessageType());
            result = result && getMessageData()
                    .equals(other.getMessageData());
            return result;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptorForType().hashCode();
            hash = (37 * hash) + MESSAGETYPE_FIELD_NUMBER;
            hash = (53 * hash) + getMessageType();
            hash = (37 * hash) + MESSAGEDATA_FIELD_NUMBER;
            hash = (53 * hash) + getMessageData().hashCode();
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static MessageRequest parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static MessageRequest parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static MessageRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static MessageRequest parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static MessageRequest parseFrom(java.io.InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static MessageRequest parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static MessageRequest parseDelimitedFrom(java.io.InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static MessageRequest parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static MessageRequest parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static MessageRequest parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(MessageRequest prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code protocol.MessageRequest}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                MessageRequestOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
                return RTMessageProtoOuterClass.internal_static_protocol_MessageRequest_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return RTMessageProtoOuterClass.internal_static_protocol_MessageRequest_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                MessageRequest.class, Builder.class);
            }

            // Construct using com.cn.garvefen.event.netty.bean.RTMessageProtoOuterClass.MessageRequest.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (MessageRequest.alwaysUseFieldBuilders) {
                }
            }
            @Override
            public Builder clear() {
                super.clear();
                messageType_ = 0;

                messageData_ = ByteString.EMPTY;

                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return RTMessageProtoOuterClass.internal_static_protocol_MessageRequest_descriptor;
            }

            @Override
            public MessageRequest getDefaultInstanceForType() {
                return MessageRequest.getDefaultInstance();
            }

            @Override
            public MessageRequest build() {
                MessageRequest result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public MessageRequest buildPartial() {
                MessageRequest result = new MessageRequest(this);
                result.messageType_ = messageType_;
                result.messageData_ = messageData_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return (Builder) super.clone();
            }
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return (Builder) super.setField(field, value);
            }
            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }
            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }
            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }
            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof MessageRequest) {
                    return mergeFrom((MessageRequest)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(MessageRequest other) {
                if (other == MessageRequest.getDefaultInstance()) return this;
                if (other.getMessageType() != 0) {
                    setMessageType(other.getMessageType());
                }
                if (other.getMessageData() != ByteString.EMPTY) {
                    setMessageData(other.getMessageData());
                }
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                MessageRequest parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (MessageRequest) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private int messageType_ ;
            /**
             * <pre>
             *请求类型
             * </pre>
             *
             * <code>int32 messageType = 1;</code>
             */
            public int getMessageType() {
                return messageType_;
            }
            /**
             * <pre>
             *请求类型
             * </pre>
             *
             * <code>int32 messageType = 1;</code>
             */
            public Builder setMessageType(int value) {

                messageType_ = value;
                onChanged();
                return this;
            }
            /**
             * <pre>
             *请求类型
             * </pre>
             *
             * <code>int32 messageType = 1;</code>
             */
            public Builder clearMessageType() {

                messageType_ = 0;
                onChanged();
                return this;
            }

            private ByteString messageData_ = ByteString.EMPTY;
            /**
             * <pre>
             *data
             * </pre>
             *
             * <code>bytes messageData = 2;</code>
             */
            public ByteString getMessageData() {
                return messageData_;
            }
            /**
             * <pre>
             *data
             * </pre>
             *
             * <code>bytes messageData = 2;</code>
             */
            public Builder setMessageData(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                messageData_ = value;
                onChanged();
                return this;
            }
            /**
             * <pre>
             *data
             * </pre>
             *
             * <code>bytes messageData = 2;</code>
             */
            public Builder clearMessageData() {

                messageData_ = getDefaultInstance().getMessageData();
                onChanged();
                return this;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return this;
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return this;
            }


        }

        private static final MessageRequest DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new MessageRequest();
        }

        public static MessageRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<MessageRequest>
                PARSER = new AbstractParser<MessageRequest>() {
            @Override
            public MessageRequest parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new MessageRequest(input, extensionRegistry);
            }
        };

        public static Parser<MessageRequest> parser() {
            return PARSER;
        }

        @Override
        public Parser<MessageRequest> getParserForType() {
            return PARSER;
        }

        @Override
        public MessageRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    public interface RegisterInfoOrBuilder extends
            MessageOrBuilder {

        /**
         * <pre>
         *UserId
         * </pre>
         *
         * <code>string userId = 1;</code>
         */
        String getUserId();
        /**
         * <pre>
         *UserId
         * </pre>
         *
         * <code>string userId = 1;</code>
         */
        ByteString
        getUserIdBytes();

        /**
         * <pre>
         *DoctorId
         * </pre>
         *
         * <code>string doctorId = 2;</code>
         */
        String getDoctorId();
        /**
         * <pre>
         *DoctorId
         * </pre>
         *
         * <code>string doctorId = 2;</code>
         */
        ByteString
        getDoctorIdBytes();

        /**
         * <code>string deviceNumber = 3;</code>
         */
        String getDeviceNumber();
        /**
         * <code>string deviceNumber = 3;</code>
         */
        ByteString
        getDeviceNumberBytes();

        /**
         * <pre>
         *用户端类型
         * </pre>
         *
         * <code>int32 clientType = 4;</code>
         */
        int getClientType();

        /**
         * <pre>
         *硬件版本
         * </pre>
         *
         * <code>int32 byHardVer = 5;</code>
         */
        int getByHardVer();

        /**
         * <pre>
         *软件版本
         * </pre>
         *
         * <code>int32 bySoftVer = 6;</code>
         */
        int getBySoftVer();

        /**
         * <pre>
         *通道数
         * </pre>
         *
         * <code>int32 byChannels = 7;</code>
         */
        int getByChannels();

        /**
         * <pre>
         *通道标志位数
         * </pre>
         *
         * <code>int32 byChannelBits = 8;</code>
         */
        int getByChannelBits();

        /**
         * <code>int32 byWellsonChannelIndex = 9;</code>
         */
        int getByWellsonChannelIndex();

        /**
         * <pre>
         *导联索引索引（每个导联）
         * </pre>
         *
         * <code>bytes byElectrodeIndex = 10;</code>
         */
        ByteString getByElectrodeIndex();

        /**
         * <pre>
         *开始时间
         * </pre>
         *
         * <code>int64 startTime = 11;</code>
         */
        long getStartTime();
    }
    /**
     * Protobuf type {@code protocol.RegisterInfo}
     */
    public  static final class RegisterInfo extends
            GeneratedMessageV3 implements
            RegisterInfoOrBuilder {
    private static final long serialVersionUID = 0L;
        // Use RegisterInfo.newBuilder() to construct.
        private RegisterInfo(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }
        private RegisterInfo() {
            userId_ = "";
            doctorId_ = "";
            deviceNumber_ = "";
            clientType_ = 0;
            byHardVer_ = 0;
            bySoftVer_ = 0;
            byChannels_ = 0;
            byChannelBits_ = 0;
            byWellsonChannelIndex_ = 0;
            byElectrodeIndex_ = ByteString.EMPTY;
            startTime_ = 0L;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return UnknownFieldSet.getDefaultInstance();
        }
        private RegisterInfo(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            String s = input.readStringRequireUtf8();

                            userId_ = s;
                            break;
                        }
                        case 18: {
                            String s = input.readStringRequireUtf8();

                            doctorId_ = s;
                            break;
                        }
                        case 26: {
                            String s = input.readStringRequireUtf8();

                            deviceNumber_ = s;
                            break;
                        }
                        case 32: {

                            clientType_ = input.readInt32();
                            break;
                        }
                        case 40: {

                            byHardVer_ = input.readInt32();
                            break;
                        }
                        case 48: {

                            bySoftVer_ = input.readInt32();
                            break;
                        }
                        case 56: {

                            byChannels_ = input.readInt32();
                            break;
                        }
                        case 64: {

                            byChannelBits_ = input.readInt32();
                            break;
                        }
                        case 72: {

                            byWellsonChannelIndex_ = input.readInt32();
                            break;
                        }
                        case 82: {

                            byElectrodeIndex_ = input.readBytes();
                            break;
                        }
                        case 88: {

                            startTime_ = input.readInt64();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            return RTMessageProtoOuterClass.internal_static_protocol_RegisterInfo_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return RTMessageProtoOuterClass.internal_static_protocol_RegisterInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            RegisterInfo.class, Builder.class);
        }

        public static final int USERID_FIELD_NUMBER = 1;
        private volatile Object userId_;
        /**
         * <pre>
         *UserId
         * </pre>
         *
         * <code>string userId = 1;</code>
         */
        public String getUserId() {
            Object ref = userId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                userId_ = s;
                return s;
            }
        }
        /**
         * <pre>
         *UserId
         * </pre>
         *
         * <code>string userId = 1;</code>
         */
        public ByteString
        getUserIdBytes() {
            Object ref = userId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                userId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int DOCTORID_FIELD_NUMBER = 2;
        private volatile Object doctorId_;
        /**
         * <pre>
         *DoctorId
         * </pre>
         *
         * <code>string doctorId = 2;</code>
         */
        public String getDoctorId() {
            Object ref = doctorId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                doctorId_ = s;
                return s;
            }
        }
        /**
         * <pre>
         *DoctorId
         * </pre>
         *
         * <code>string doctorId = 2;</code>
         */
        public ByteString
        getDoctorIdBytes() {
            Object ref = doctorId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                doctorId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int DEVICENUMBER_FIELD_NUMBER = 3;
        private volatile Object deviceNumber_;
        /**
         * <code>string deviceNumber = 3;</code>
         */
        public String getDeviceNumber() {
            Object ref = deviceNumber_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                deviceNumber_ = s;
                return s;
            }
        }
        /**
         * <code>string deviceNumber = 3;</code>
         */
        public ByteString
        getDeviceNumberBytes() {
            Object ref = deviceNumber_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                deviceNumber_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int CLIENTTYPE_FIELD_NUMBER = 4;
        private int clientType_;
        /**
         * <pre>
         *用户端类型
         * </pre>
         *
         * <code>int32 clientType = 4;</code>
         */
        public int getClientType() {
            return clientType_;
        }

        public static final int BYHARDVER_FIELD_NUMBER = 5;
        private int byHardVer_;
        /**
         * <pre>
         *硬件版本
         * </pre>
         *
         * <code>int32 byHardVer = 5;</code>
         */
        public int getByHardVer() {
            return byHardVer_;
        }

        public static final int BYSOFTVER_FIELD_NUMBER = 6;
        private int bySoftVer_;
        /**
         * <pre>
         *软件版本
         * </pre>
         *
         * <code>int32 bySoftVer = 6;</code>
         */
        public int getBySoftVer() {
            return bySoftVer_;
        }

        public static final int BYCHANNELS_FIELD_NUMBER = 7;
        private int byChannels_;
        /**
         * <pre>
         *通道数
         * </pre>
         *
         * <code>int32 byChannels = 7;</code>
         */
        public int getByChannels() {
            return byChannels_;
        }

        public static final int BYCHANNELBITS_FIELD_NUMBER = 8;
        private int byChannelBits_;
        /**
         * <pre>
         *通道标志位数
         * </pre>
         *
         * <code>int32 byChannelBits = 8;</code>
         */
        public int getByChannelBits() {
            return byChannelBits_;
        }

        public static final int BYWELLSONCHANNELINDEX_FIELD_NUMBER = 9;
        private int byWellsonChannelIndex_;
        /**
         * <code>int32 byWellsonChannelIndex = 9;</code>
         */
        public int getByWellsonChannelIndex() {
            return byWellsonChannelIndex_;
        }

        public static final int BYELECTRODEINDEX_FIELD_NUMBER = 10;
        private ByteString byElectrodeIndex_;
        /**
         * <pre>
         *导联索引索引（每个导联）
         * </pre>
         *
         * <code>bytes byElectrodeIndex = 10;</code>
         */
        public ByteString getByElectrodeIndex() {
            return byElectrodeIndex_;
        }

        public static final int STARTTIME_FIELD_NUMBER = 11;
        private long startTime_;
        /**
         * <pre>
         *开始时间
         * </pre>
         *
         * <code>int64 startTime = 11;</code>
         */
        public long getStartTime() {
            return startTime_;
        }

        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (!getUserIdBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 1, userId_);
            }
            if (!getDoctorIdBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 2, doctorId_);
            }
            if (!getDeviceNumberBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 3, deviceNumber_);
            }
            if (clientType_ != 0) {
                output.writeInt32(4, clientType_);
            }
            if (byHardVer_ != 0) {
                output.writeInt32(5, byHardVer_);
            }
            if (bySoftVer_ != 0) {
                output.writeInt32(6, bySoftVer_);
            }
            if (byChannels_ != 0) {
                output.writeInt32(7, byChannels_);
            }
            if (byChannelBits_ != 0) {
                output.writeInt32(8, byChannelBits_);
            }
            if (byWellsonChannelIndex_ != 0) {
                output.writeInt32(9, byWellsonChannelIndex_);
            }
            if (!byElectrodeIndex_.isEmpty()) {
                output.writeBytes(10, byElectrodeIndex_);
            }
            if (startTime_ != 0L) {
                output.writeInt64(11, startTime_);
            }

        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (!getUserIdBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(1, userId_);
            }
            if (!getDoctorIdBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(2, doctorId_);
            }
            if (!getDeviceNumberBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(3, deviceNumber_);
            }
            if (clientType_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(4, clientType_);
            }
            if (byHardVer_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(5, byHardVer_);
            }
            if (bySoftVer_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(6, bySoftVer_);
            }
            if (byChannels_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(7, byChannels_);
            }
            if (byChannelBits_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(8, byChannelBits_);
            }
            if (byWellsonChannelIndex_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(9, byWellsonChannelIndex_);
            }
            if (!byElectrodeIndex_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(10, byElectrodeIndex_);
            }
            if (startTime_ != 0L) {
                size += CodedOutputStream
                        .computeInt64Size(11, startTime_);
            }
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof RegisterInfo)) {
                return super.equals(obj);
            }
            RegisterInfo other = (RegisterInfo) obj;

            boolean result = true;
            result = result && getUserId()
                    .equals(other.getUserId());
            result = result && getDoctorId()
                    .equals(other.getDoctorId());
            result = result && getDeviceNumber()
                    .equals(other.getDeviceNumber());
            result = result && (getClientType()
                    == other.getClientType());
            result = result && (getByHardVer()
                    == other.getByHardVer());
            result = result && (getBySoftVer()
                    == other.getBySoftVer());
            result = result && (getByChannels()
                    == other.getByChannels());
            result = result && (getByChannelBits()
                    == other.getByChannelBits());
            result = result && (getByWellsonChannelIndex()
                    == other.getByWellsonChannelIndex());
            result = result && getByElectrodeIndex()
                    .equals(other.getByElectrodeIndex());
            result = result && (getStartTime()
                    == other.getStartTime());
            return result;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptorForType().hashCode();
            hash = (37 * hash) + USERID_FIELD_NUMBER;
            hash = (53 * hash) + getUserId().hashCode();
            hash = (37 * hash) + DOCTORID_FIELD_NUMBER;
            hash = (53 * hash) + getDoctorId().hashCode();
            hash = (37 * hash) + DEVICENUMBER_FIELD_NUMBER;
            hash = (53 * hash) + getDeviceNumber().hashCode();
            hash = (37 * hash) + CLIENTTYPE_FIELD_NUMBER;
            hash = (53 * hash) + getClientType();
            hash = (37 * hash) + BYHARDVER_FIELD_NUMBER;
            hash = (53 * hash) + getByHardVer();
            hash = (37 * hash) + BYSOFTVER_FIELD_NUMBER;
            hash = (53 * hash) + getBySoftVer();
            hash = (37 * hash) + BYCHANNELS_FIELD_NUMBER;
            hash = (53 * hash) + getByChannels();
            hash = (37 * hash) + BYCHANNELBITS_FIELD_NUMBER;
            hash = (53 * hash) + getByChannelBits();
            hash = (37 * hash) + BYWELLSONCHANNELINDEX_FIELD_NUMBER;
            hash = (53 * hash) + getByWellsonChannelIndex();
            hash = (37 * hash) + BYELECTRODEINDEX_FIELD_NUMBER;
            hash = (53 * hash) + getByElectrodeIndex().hashCode();
            hash = (37 * hash) + STARTTIME_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getStartTime());
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static RegisterInfo parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static RegisterInfo parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static RegisterInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static RegisterInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static RegisterInfo parseFrom(java.io.InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static RegisterInfo parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static RegisterInfo parseDelimitedFrom(java.io.InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static RegisterInfo parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static RegisterInfo parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static RegisterInfo parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(RegisterInfo prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code protocol.RegisterInfo}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                RegisterInfoOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
                return RTMessageProtoOuterClass.internal_static_protocol_RegisterInfo_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return RTMessageProtoOuterClass.internal_static_protocol_RegisterInfo_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                RegisterInfo.class, Builder.class);
            }

            // Construct using com.cn.garvefen.event.netty.bean.RTMessageProtoOuterClass.RegisterInfo.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (RegisterInfo.alwaysUseFieldBuilders) {
                }
            }
            @Override
            public Builder clear() {
                super.clear();
                userId_ = "";

                doctorId_ = "";

                deviceNumber_ = "";

                clientType_ = 0;

                byHardVer_ = 0;

                bySoftVer_ = 0;

                byChannels_ = 0;

                byChannelBits_ = 0;

                byWellsonChannelIndex_ = 0;

                byElectrodeIndex_ = ByteString.EMPTY;

                startTime_ = 0L;

                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return RTMessageProtoOuterClass.internal_static_protocol_RegisterInfo_descriptor;
            }

            @Override
            public RegisterInfo getDefaultInstanceForType() {
                return RegisterInfo.getDefaultInstance();
            }

            @Override
            public RegisterInfo build() {
                RegisterInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public RegisterInfo buildPartial() {
                RegisterInfo result = new RegisterInfo(this);
                result.userId_ = userId_;
                result.doctorId_ = doctorId_;
                result.deviceNumber_ = deviceNumber_;
                result.clientType_ = clientType_;
                result.byHardVer_ = byHardVer_;
                result.bySoftVer_ = bySoftVer_;
                result.byChannels_ = byChannels_;
                result.byChannelBits_ = byChannelBits_;
                result.byWellsonChannelIndex_ = byWellsonChannelIndex_;
                result.byElectrodeIndex_ = byElectrodeIndex_;
                result.startTime_ = startTime_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return (Builder) super.clone();
            }
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return (Builder) super.setField(field, value);
            }
            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }
            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }
            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }
            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof RegisterInfo) {
                    return mergeFrom((RegisterInfo)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(RegisterInfo other) {
                if (other == RegisterInfo.getDefaultInstance()) return this;
                if (!other.getUserId().isEmpty()) {
                    userId_ = other.userId_;
                    onChanged();
                }
                if (!other.getDoctorId().isEmpty()) {
                    doctorId_ = other.doctorId_;
                    onChanged();
                }
                if (!other.getDeviceNumber().isEmpty()) {
                    deviceNumber_ = other.deviceNumber_;
                    onChanged();
                }
                if (other.getClientType() != 0) {
                    setClientType(other.getClientType());
                }
                if (other.getByHardVer() != 0) {
                    setByHardVer(other.getByHardVer());
                }
                if (other.getBySoftVer() != 0) {
                    setBySoftVer(other.getBySoftVer());
                }
                if (other.getByChannels() != 0) {
                    setByChannels(other.getByChannels());
                }
                if (other.getByChannelBits() != 0) {
                    setByChannelBits(other.getByChannelBits());
                }
                if (other.getByWellsonChannelIndex() != 0) {
                    setByWellsonChannelIndex(other.getByWellsonChannelIndex());
                }
                if (other.getByElectrodeIndex() != ByteString.EMPTY) {
                    setByElectrodeIndex(other.getByElectrodeIndex());
                }
                if (other.getStartTime() != 0L) {
                    setStartTime(other.getStartTime());
                }
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                RegisterInfo parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (RegisterInfo) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private Object userId_ = "";
            /**
             * <pre>
             *UserId
             * </pre>
             *
             * <code>string userId = 1;</code>
             */
            public String getUserId() {
                Object ref = userId_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    userId_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <pre>
             *UserId
             * </pre>
             *
             * <code>string userId = 1;</code>
             */
            public ByteString
            getUserIdBytes() {
                Object ref = userId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    userId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <pre>
             *UserId
             * </pre>
             *
             * <code>string userId = 1;</code>
             */
            public Builder setUserId(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                userId_ = value;
                onChanged();
                return this;
            }
            /**
             * <pre>
             *UserId
             * </pre>
             *
             * <code>string userId = 1;</code>
             */
            public Builder clearUserId() {

                userId_ = getDefaultInstance().getUserId();
                onChanged();
                return this;
            }
            /**
             * <pre>
             *UserId
             * </pre>
             *
             * <code>string userId = 1;</code>
             */
            public Builder setUserIdBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                userId_ = value;
                onChanged();
                return this;
            }

            private Object doctorId_ = "";
            /**
             * <pre>
             *DoctorId
             * </pre>
             *
             * <code>string doctorId = 2;</code>
             */
            public String getDoctorId() {
                Object ref = doctorId_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    doctorId_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <pre>
             *DoctorId
             * </pre>
             *
             * <code>string doctorId = 2;</code>
             */
            public ByteString
            getDoctorIdBytes() {
                Object ref = doctorId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    doctorId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <pre>
             *DoctorId
             * </pre>
             *
             * <code>string doctorId = 2;</code>
             */
            public Builder setDoctorId(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                doctorId_ = value;
                onChanged();
                return this;
            }
            /**
             * <pre>
             *DoctorId
             * </pre>
             *
             * <code>string doctorId = 2;</code>
             */
            public Builder clearDoctorId() {

                doctorId_ = getDefaultInstance().getDoctorId();
                onChanged();
                return this;
            }
            /**
             * <pre>
             *DoctorId
             * </pre>
             *
             * <code>string doctorId = 2;</code>
             */
            public Builder setDoctorIdBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                doctorId_ = value;
                onChanged();
                return this;
            }

            private Object deviceNumber_ = "";
            /**
             * <code>string deviceNumber = 3;</code>
             */
            public String getDeviceNumber() {
                Object ref = deviceNumber_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    deviceNumber_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string deviceNumber = 3;</code>
             */
            public ByteString
            getDeviceNumberBytes() {
                Object ref = deviceNumber_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    deviceNumber_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>string deviceNumber = 3;</code>
             */
            public Builder setDeviceNumber(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                deviceNumber_ = value;
                onChanged();
                return this;
            }
            /**
             * <code>string deviceNumber = 3;</code>
             */
            public Builder clearDeviceNumber() {

                deviceNumber_ = getDefaultInstance().getDeviceNumber();
                onChanged();
                return this;
            }
            /**
             * <code>string deviceNumber = 3;</code>
             */
            public Builder setDeviceNumberBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                deviceNumber_ = value;
                onChanged();
                return this;
            }

            private int clientType_ ;
            /**
             * <pre>
             *用户端类型
             * </pre>
             *
             * <code>int32 clientType = 4;</code>
             */
            public int getClientType() {
                return clientType_;
            }
            /**
             * <pre>
             *用户端类型
             * </pre>
             *
             * <code>int32 clientType = 4;</code>
             */
            public Builder setClientType(int value) {

                clientType_ = value;
                onChanged();
                return this;
            }
            /**
             * <pre>
             *用户端类型
             * </pre>
             *
             * <code>int32 clientType = 4;</code>
             */
            public Builder clearClientType() {

                clientType_ = 0;
                onChanged();
                return this;
            }

            private int byHardVer_ ;
            /**
             * <pre>
             *硬件版本
             * </pre>
             *
             * <code>int32 byHardVer = 5;</code>
             */
            public int getByHardVer() {
                return byHardVer_;
            }
            /**
             * <pre>
             *硬件版本
             * </pre>
             *
             * <code>int32 byHardVer = 5;</code>
             */
            public Builder setByHardVer(int value) {

                byHardVer_ = value;
                onChanged();
                return this;
            }
            /**
             * <pre>
             *硬件版本
             * </pre>
             *
             * <code>int32 byHardVer = 5;</code>
             */
            public Builder clearByHardVer() {

                byHardVer_ = 0;
                onChanged();
                return this;
            }

            private int bySoftVer_ ;
            /**
             * <pre>
             *软件版本
             * </pre>
             *
             * <code>int32 bySoftVer = 6;</code>
             */
            public int getBySoftVer() {
                return bySoftVer_;
            }
            /**
             * <pre>
             *软件版本
             * </pre>
             *
             * <code>int32 bySoftVer = 6;</code>
             */
            public Builder setBySoftVer(int value) {

                bySoftVer_ = value;
                onChanged();
                return this;
            }
            /**
             * <pre>
             *软件版本
             * </pre>
             *
             * <code>int32 bySoftVer = 6;</code>
             */
            public Builder clearBySoftVer() {

                bySoftVer_ = 0;
                onChanged();
                return this;
            }

            private int byChannels_ ;
            /**
             * <pre>
             *通道数
             * </pre>
             *
             * <code>int32 byChannels = 7;</code>
             */
            public int getByChannels() {
                return byChannels_;
            }
            /**
             * <pre>
             *通道数
             * </pre>
             *
             * <code>int32 byChannels = 7;</code>
             */
            public Builder setByChannels(int value) {

                byChannels_ = value;
                onChanged();
                return this;
            }
            /**
             * <pre>
             *通道数
             * </pre>
             *
             * <code>int32 byChannels = 7;</code>
             */
            public Builder clearByChannels() {

                byChannels_ = 0;
                onChanged();
                return this;
            }

            private int byChannelBits_ ;
            /**
             * <pre>
             *通道标志位数
             * </pre>
             *
             * <code>int32 byChannelBits = 8;</code>
             */
            public int getByChannelBits() {
                return byChannelBits_;
            }
            /**
             * <pre>
             *通道标志位数
             * </pre>
             *
             * <code>int32 byChannelBits = 8;</code>
             */
            public Builder setByChannelBits(int value) {

                byChannelBits_ = value;
                onChanged();
                return this;
            }
            /**
             * <pre>
             *通道标志位数
             * </pre>
             *
             * <code>int32 byChannelBits = 8;</code>
             */
            public Builder clearByChannelBits() {

                byChannelBits_ = 0;
                onChanged();
                return this;
            }

            private int byWellsonChannelIndex_ ;
            /**
             * <code>int32 byWellsonChannelIndex = 9;</code>
             */
            public int getByWellsonChannelIndex() {
                return byWellsonChannelIndex_;
            }
            /**
             * <code>int32 byWellsonChannelIndex = 9;</code>
             */
            public Builder setByWellsonChannelIndex(int value) {

                byWellsonChannelIndex_ = value;
                onChanged();
                return this;
            }
            /**
             * <code>int32 byWellsonChannelIndex = 9;</code>
             */
            public Builder clearByWellsonChannelIndex() {

                byWellsonChannelIndex_ = 0;
                onChanged();
                return this;
            }

            private ByteString byElectrodeIndex_ = ByteString.EMPTY;
            /**
             * <pre>
             *导联索引索引（每个导联）
             * </pre>
             *
             * <code>bytes byElectrodeIndex = 10;</code>
             */
            public ByteString getByElectrodeIndex() {
                return byElectrodeIndex_;
            }
            /**
             * <pre>
             *导联索引索引（每个导联）
             * </pre>
             *
             * <code>bytes byElectrodeIndex = 10;</code>
             */
            public Builder setByElectrodeIndex(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                byElectrodeIndex_ = value;
                onChanged();
                return this;
            }
            /**
             * <pre>
             *导联索引索引（每个导联）
             * </pre>
             *
             * <code>bytes byElectrodeIndex = 10;</code>
             */
            public Builder clearByElectrodeIndex() {

                byElectrodeIndex_ = getDefaultInstance().getByElectrodeIndex();
                onChanged();
                return this;
            }

            private long startTime_ ;
            /**
             * <pre>
             *开始时间
             * </pre>
             *
             * <code>int64 startTime = 11;</code>
             */
            public long getStartTime() {
                return startTime_;
            }
            /**
             * <pre>
             *开始时间
             * </pre>
             *
             * <code>int64 startTime = 11;</code>
             */
            public Builder setStartTime(long value) {

                startTime_ = value;
                onChanged();
                return this;
            }
            /**
             * <pre>
             *开始时间
             * </pre>
             *
             * <code>int64 startTime = 11;</code>
             */
            public Builder clearStartTime() {

                startTime_ = 0L;
                onChanged();
                return this;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return this;
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return this;
            }


        }

        private static final RegisterInfo DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new RegisterInfo();
        }

        public static RegisterInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<RegisterInfo>
                PARSER = new AbstractParser<RegisterInfo>() {
            @Override
            public RegisterInfo parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new RegisterInfo(input, extensionRegistry);
            }
        };

        public static Parser<RegisterInfo> parser() {
            return PARSER;
        }

        @Override
        public Parser<RegisterInfo> getParserForType() {
            return PARSER;
        }

        @Override
        public RegisterInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }


    private static final Descriptors.Descriptor
            internal_static_protocol_RTMessageProto_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_protocol_RTMessageProto_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_protocol_MessageRequest_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_protocol_MessageRequest_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_protocol_RegisterInfo_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_protocol_RegisterInfo_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    private static  Descriptors.FileDescriptor
            descriptor;
    static {
        String[] descriptorData = {
                "\n" +
                        "\u0014RTMessageProto.proto\u0012\bprotocol\"p\n" +
                        "\u000eRTMessageProto\u00120\n" +
                        "\u000emessageRequest\u0018\u0001 \u0001(\u000b2\u0018.protocol.MessageRequest\u0012,\n" +
                        "\fregisterInfo\u0018\u0002 \u0001(\u000b2\u0016.protocol.RegisterInfo\":\n" +
                        "\u000eMessageRequest\u0012\u0013\n" +
                        "\u000bmessageType\u0018\u0001 \u0001(\u0005\u0012\u0013\n" +
                        "\u000bmessageData\u0018\u0002 \u0001(\f\"\u00f7\u0001\n" +
                        "\fRegisterInfo\u0012\u000e\n" +
                        "\u0006userId\u0018\u0001 \u0001(\t\u0012\u0010\n" +
                        "\bdoctorId\u0018\u0002 \u0001(\t\u0012\u0014\n" +
                        "\fdeviceNumber\u0018\u0003 \u0001(\t\u0012\u0012\n" +
                        "\n" +
                        "clientType\u0018\u0004 \u0001(\u0005\u0012\u0011\n" +
                        "\tbyHardVer\u0018\u0005 \u0001(\u0005\u0012\u0011\n" +
                        "\tbySoftVer\u0018\u0006 \u0001(\u0005\u0012\u0012\n" +
                        "\n" +
                        "byChannels\u0018\u0007 \u0001(\u0005\u0012\u0015\n" +
                        "\rbyChannelBits\u0018\b \u0001(\u0005\u0012\u001d\n" +
                        "\u0015byWellsonChannel",

                "Index\u0018\t \u0001(\u0005\u0012\u0018\n" +
                        "\u0010byElectrodeIndex\u0018\n" +
                        " \u0001(\f\u0012\u0011\n" +
                        "\tstartTime\u0018\u000b" +
                        " \u0001(\u0003B\u001f\n" +
                        "\u001bcom.cn.xjk.event.netty.beanH\u0001b\u0006proto3"
        };
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.    InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                        }, assigner);
        internal_static_protocol_RTMessageProto_descriptor =
                getDescriptor().getMessageTypes().get(0);
        internal_static_protocol_RTMessageProto_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_protocol_RTMessageProto_descriptor,
                new String[] { "MessageRequest", "RegisterInfo", });
        internal_static_protocol_MessageRequest_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_protocol_MessageRequest_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_protocol_MessageRequest_descriptor,
                new String[] { "MessageType", "MessageData", });
        internal_static_protocol_RegisterInfo_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_protocol_RegisterInfo_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_protocol_RegisterInfo_descriptor,
                new String[] { "UserId", "DoctorId", "DeviceNumber", "ClientType", "ByHardVer", "BySoftVer", "ByChannels", "ByChannelBits", "ByWellsonChannelIndex", "ByElectrodeIndex", "StartTime", });
    }

}
