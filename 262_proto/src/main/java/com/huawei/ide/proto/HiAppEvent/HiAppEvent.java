package com.huawei.ide.proto.HiAppEvent;

import com.android.tools.idea.protobuf.AbstractMessageLite;
import com.android.tools.idea.protobuf.AbstractParser;
import com.android.tools.idea.protobuf.ByteString;
import com.android.tools.idea.protobuf.CodedInputStream;
import com.android.tools.idea.protobuf.CodedOutputStream;
import com.android.tools.idea.protobuf.Descriptors;
import com.android.tools.idea.protobuf.ExtensionRegistry;
import com.android.tools.idea.protobuf.ExtensionRegistryLite;
import com.android.tools.idea.protobuf.GeneratedMessageV3;
import com.android.tools.idea.protobuf.Internal;
import com.android.tools.idea.protobuf.InvalidProtocolBufferException;
import com.android.tools.idea.protobuf.LazyStringArrayList;
import com.android.tools.idea.protobuf.LazyStringList;
import com.android.tools.idea.protobuf.Message;
import com.android.tools.idea.protobuf.MessageOrBuilder;
import com.android.tools.idea.protobuf.Parser;
import com.android.tools.idea.protobuf.ProtocolStringList;
import com.android.tools.idea.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class HiAppEvent {
    private HiAppEvent() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {}

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public interface HiAppEventQueryOrBuilder extends
            MessageOrBuilder {
        long getStartTime();

        long getEndTime();

        int getLogCount();
    }

    public static final class HiAppEventQuery extends com.android.tools.idea.protobuf.GeneratedMessageV3
            implements HiAppEventQueryOrBuilder
    {
        private static final long serialVersionUID = 0L;

        private HiAppEventQuery(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private HiAppEventQuery() {
            startTime_ = 0L;
            endTime_ = 0L;
            logCount_ = 0;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private HiAppEventQuery(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            this();
            int mutable_bitField0_ = 0;
            final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8: {
                            startTime_ = input.readInt64();
                            break;
                        }
                        case 16: {
                            endTime_ = input.readInt64();
                            break;
                        }
                        case 24: {
                            logCount_ = input.readInt32();
                            break;
                        }
                        default: {
                            if (!parseUnknownFieldProto3(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            }
            catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            }
            catch (IOException e) {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            }
            finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return HiAppEvent.internal_static_hiappevent_HiAppEventQuery_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return HiAppEvent.internal_static_hiappevent_HiAppEventQuery_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(HiAppEvent.HiAppEventQuery.class,
                            HiAppEvent.HiAppEventQuery.Builder.class);
        }

        public static final int START_TIME_FIELD_NUMBER = 1;
        private long startTime_;
        @Override
        public long getStartTime() {
            return this.startTime_;
        }

        public static final int END_TIME_FIELD_NUMBER = 2;
        private long endTime_;
        @Override
        public long getEndTime() {
            return this.endTime_;
        }

        public static final int LOG_COUNT_FIELD_NUMBER = 3;
        private int logCount_;
        @Override
        public int getLogCount() {
            return this.logCount_;
        }

        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (this.startTime_ != 0L) {
                output.writeInt64(1, this.startTime_);
            }
            if (this.endTime_ != 0L) {
                output.writeInt64(2, this.endTime_);
            }
            if (this.logCount_ != 0) {
                output.writeInt32(3, this.logCount_);
            }
            this.unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (this.startTime_ != 0L) {
                size += CodedOutputStream.computeInt64Size(1, this.startTime_);
            }
            if (this.endTime_ != 0L) {
                size += CodedOutputStream.computeInt64Size(2, this.endTime_);
            }
            if (this.logCount_ != 0) {
                size += CodedOutputStream.computeInt32Size(3, this.logCount_);
            }

            size += this.unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof HiAppEvent.HiAppEventQuery)) {
                return super.equals(obj);
            }
            HiAppEvent.HiAppEventQuery other = (HiAppEvent.HiAppEventQuery) obj;

            boolean result = true;
            result = result && (getStartTime() == other.getStartTime());
            result = result && (getEndTime() == other.getEndTime());
            result = result && (getLogCount() == other.getLogCount());
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        @Override
        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            }
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            hash = 37 * hash + 1;
            hash = 53 * hash + Internal.hashLong(
                    getStartTime());
            hash = 37 * hash + 2;
            hash = 53 * hash + Internal.hashLong(
                    getEndTime());
            hash = 37 * hash + 3;
            hash = 53 * hash + getLogCount();
            hash = 29 * hash + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }

        public static HiAppEvent.HiAppEventQuery parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return (HiAppEvent.HiAppEventQuery) PARSER.parseFrom(data);
        }

        public static HiAppEvent.HiAppEventQuery parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return (HiAppEvent.HiAppEventQuery) PARSER.parseFrom(data, extensionRegistry);
        }

        public static HiAppEvent.HiAppEventQuery parseFrom(ByteString data)
                throws InvalidProtocolBufferException
        {
            return (HiAppEvent.HiAppEventQuery) PARSER.parseFrom(data);
        }

        public static HiAppEvent.HiAppEventQuery parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return (HiAppEvent.HiAppEventQuery) PARSER.parseFrom(data, extensionRegistry);
        }

        public static HiAppEvent.HiAppEventQuery parseFrom(byte[] data)
                throws InvalidProtocolBufferException
        {
            return (HiAppEvent.HiAppEventQuery) PARSER.parseFrom(data);
        }

        public static HiAppEvent.HiAppEventQuery parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return (HiAppEvent.HiAppEventQuery) PARSER.parseFrom(data, extensionRegistry);
        }

        public static HiAppEvent.HiAppEventQuery parseFrom(InputStream input)
                throws IOException
        {
            return (HiAppEvent.HiAppEventQuery) GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static HiAppEvent.HiAppEventQuery parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return (HiAppEvent.HiAppEventQuery) GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static HiAppEvent.HiAppEventQuery parseDelimitedFrom(InputStream input)
                throws IOException
        {
            return (HiAppEvent.HiAppEventQuery) GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static HiAppEvent.HiAppEventQuery parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return (HiAppEvent.HiAppEventQuery) GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static HiAppEvent.HiAppEventQuery parseFrom(CodedInputStream input)
                throws IOException
        {
            return (HiAppEvent.HiAppEventQuery) GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static HiAppEvent.HiAppEventQuery parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return (HiAppEvent.HiAppEventQuery) GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(HiAppEvent.HiAppEventQuery prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder()
                    : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent)
        {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder>
                implements HiAppEvent.HiAppEventQueryOrBuilder
        {
            public static final Descriptors.Descriptor getDescriptor() {
                return HiAppEvent.internal_static_hiappevent_HiAppEventQuery_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return HiAppEvent.internal_static_hiappevent_HiAppEventQuery_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(HiAppEvent.HiAppEventQuery.class,
                                Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessageV3.alwaysUseFieldBuilders) {}
            }

            @Override
            public HiAppEvent.HiAppEventQuery.Builder clear() {
                super.clear();
                this.startTime_ = 0L;
                this.endTime_ = 0L;
                this.logCount_ = 0;
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return HiAppEvent.internal_static_hiappevent_HiAppEventQuery_descriptor;
            }

            @Override
            public HiAppEvent.HiAppEventQuery getDefaultInstanceForType() {
                return HiAppEvent.HiAppEventQuery.getDefaultInstance();
            }

            @Override
            public HiAppEvent.HiAppEventQuery build() {
                HiAppEvent.HiAppEventQuery result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public HiAppEvent.HiAppEventQuery buildPartial() {
                HiAppEvent.HiAppEventQuery result = new HiAppEvent.HiAppEventQuery(this);
                result.startTime_ = this.startTime_;
                result.endTime_ = this.endTime_;
                result.logCount_ = this.logCount_;
                onBuilt();
                return result;
            }

            @Override
            public HiAppEvent.HiAppEventQuery.Builder clone() {
                return (HiAppEvent.HiAppEventQuery.Builder) super.clone();
            }

            @Override
            public HiAppEvent.HiAppEventQuery.Builder setField(Descriptors.FieldDescriptor field, Object value)
            {
                return (HiAppEvent.HiAppEventQuery.Builder) super.setField(field, value);
            }

            @Override
            public HiAppEvent.HiAppEventQuery.Builder clearField(Descriptors.FieldDescriptor field)
            {
                return (HiAppEvent.HiAppEventQuery.Builder) super.clearField(field);
            }

            @Override
            public HiAppEvent.HiAppEventQuery.Builder clearOneof(Descriptors.OneofDescriptor oneof)
            {
                return (HiAppEvent.HiAppEventQuery.Builder) super.clearOneof(oneof);
            }

            @Override
            public HiAppEvent.HiAppEventQuery.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value)
            {
                return (HiAppEvent.HiAppEventQuery.Builder) super.setRepeatedField(field, index, value);
            }

            @Override
            public HiAppEvent.HiAppEventQuery.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
            {
                return (HiAppEvent.HiAppEventQuery.Builder) super.addRepeatedField(field, value);
            }

            @Override
            public HiAppEvent.HiAppEventQuery.Builder mergeFrom(Message other) {
                if (other instanceof HiAppEvent.HiAppEventQuery) {
                    return mergeFrom((HiAppEvent.HiAppEventQuery) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public HiAppEvent.HiAppEventQuery.Builder mergeFrom(HiAppEvent.HiAppEventQuery other) {
                if (other == HiAppEvent.HiAppEventQuery.getDefaultInstance()) {
                    return this;
                }
                if (other.getStartTime() != 0L) {
                    setStartTime(other.getStartTime());
                }
                if (other.getEndTime() != 0L) {
                    setEndTime(other.getEndTime());
                }
                if (other.getLogCount() != 0) {
                    setLogCount(other.getLogCount());
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public HiAppEvent.HiAppEventQuery.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException
            {
                HiAppEvent.HiAppEventQuery parsedMessage = null;
                try {
                    parsedMessage = (HiAppEvent.HiAppEventQuery) HiAppEvent.HiAppEventQuery.PARSER.parsePartialFrom(input,
                            extensionRegistry);
                }
                catch (InvalidProtocolBufferException e) {
                    parsedMessage = (HiAppEvent.HiAppEventQuery) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                }
                finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private long startTime_;
            @Override
            public long getStartTime() {
                return this.startTime_;
            }

            public HiAppEvent.HiAppEventQuery.Builder setStartTime(long value) {
                this.startTime_ = value;
                onChanged();
                return this;
            }

            public HiAppEvent.HiAppEventQuery.Builder clearStartTime() {
                this.startTime_ = 0L;
                onChanged();
                return this;
            }

            private long endTime_;
            @Override
            public long getEndTime() {
                return this.endTime_;
            }

            public HiAppEvent.HiAppEventQuery.Builder setEndTime(long value) {
                this.endTime_ = value;
                onChanged();
                return this;
            }

            public HiAppEvent.HiAppEventQuery.Builder clearEndTime() {
                this.endTime_ = 0L;
                onChanged();
                return this;
            }

            private int logCount_;
            @Override
            public int getLogCount() {
                return this.logCount_;
            }

            public HiAppEvent.HiAppEventQuery.Builder setLogCount(int value) {
                this.logCount_ = value;
                onChanged();
                return this;
            }

            public HiAppEvent.HiAppEventQuery.Builder clearLogCount() {
                this.logCount_ = 0;
                onChanged();
                return this;
            }

            @Override
            public final HiAppEvent.HiAppEventQuery.Builder setUnknownFields(final UnknownFieldSet unknownFields)
            {
                return (HiAppEvent.HiAppEventQuery.Builder) super.setUnknownFieldsProto3(unknownFields);
            }

            @Override
            public final HiAppEvent.HiAppEventQuery.Builder mergeUnknownFields(final UnknownFieldSet unknownFields)
            {
                return (HiAppEvent.HiAppEventQuery.Builder) super.mergeUnknownFields(unknownFields);
            }
        }

        private static final HiAppEvent.HiAppEventQuery DEFAULT_INSTANCE = new HiAppEvent.HiAppEventQuery();

        public static HiAppEvent.HiAppEventQuery getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<HiAppEventQuery> PARSER = new AbstractParser<HiAppEventQuery>() {
            @Override
            public HiAppEvent.HiAppEventQuery parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException
            {
                return new HiAppEvent.HiAppEventQuery(input, extensionRegistry);
            }
        };

        public static Parser<HiAppEventQuery> parser() {
            return PARSER;
        }

        @Override
        public Parser<HiAppEventQuery> getParserForType() {
            return PARSER;
        }

        @Override
        public HiAppEvent.HiAppEventQuery getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    public interface HiAppEventDataOrBuilder extends
            MessageOrBuilder {
        List<String> getDataList();

        int getDataCount();

        String getData(int index);

        ByteString getDataBytes(int index);
    }

    public static final class HiAppEventData extends com.android.tools.idea.protobuf.GeneratedMessageV3
            implements HiAppEventDataOrBuilder
    {
        private static final long serialVersionUID = 0L;

        private HiAppEventData(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private HiAppEventData() {
            this.data_ = LazyStringArrayList.EMPTY;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private HiAppEventData(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            this();
            int mutable_bitField0_ = 0;
            final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            String s = input.readStringRequireUtf8();
                            if ((mutable_bitField0_ & 1) != 1) {
                                this.data_ = new com.android.tools.idea.protobuf.LazyStringArrayList();
                                mutable_bitField0_ |= 1;
                            }
                            this.data_.add(s);
                            break;
                        }
                        default: {
                            if (!parseUnknownFieldProto3(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            }
            catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            }
            catch (IOException e) {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            }
            finally {
                if ((mutable_bitField0_ & 1) == 1) {
                    this.data_ = this.data_.getUnmodifiableView();
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return HiAppEvent.internal_static_hiappevent_HiAppEventData_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return HiAppEvent.internal_static_hiappevent_HiAppEventData_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(HiAppEvent.HiAppEventData.class,
                            HiAppEvent.HiAppEventData.Builder.class);
        }

        public static final int DATA_FIELD_NUMBER = 1;
        private LazyStringList data_;

        @Override
        public ProtocolStringList getDataList() {
            return this.data_;
        }

        @Override
        public int getDataCount() {
            return this.data_.size();
        }

        @Override
        public String getData(int index) {
            return this.data_.get(index);
        }

        @Override
        public ByteString getDataBytes(int index) {
            return this.data_.getByteString(index);
        }

        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            for (int i = 0; i < this.data_.size(); i++) {
                GeneratedMessageV3.writeString(output, 1, this.data_.getRaw(i));
            }
            this.unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            int dataSize = 0;
            for (int i = 0; i < this.data_.size(); i++) {
                dataSize += GeneratedMessageV3.computeStringSizeNoTag(this.data_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getDataList().size();

            size += this.unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof HiAppEvent.HiAppEventData)) {
                return super.equals(obj);
            }
            HiAppEvent.HiAppEventData other = (HiAppEvent.HiAppEventData) obj;

            boolean result = true;
            result = result && getDataList().equals(other.getDataList());
            result = result && this.unknownFields.equals(other.unknownFields);
            return result;
        }

        @Override
        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            }
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            if (getDataCount() > 0) {
                hash = 37 * hash + 1;
                hash = 53 * hash + getDataList().hashCode();
            }
            hash = 29 * hash + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }

        public static HiAppEvent.HiAppEventData parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return (HiAppEvent.HiAppEventData) PARSER.parseFrom(data);
        }

        public static HiAppEvent.HiAppEventData parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return (HiAppEvent.HiAppEventData) PARSER.parseFrom(data, extensionRegistry);
        }

        public static HiAppEvent.HiAppEventData parseFrom(ByteString data)
                throws InvalidProtocolBufferException
        {
            return (HiAppEvent.HiAppEventData) PARSER.parseFrom(data);
        }

        public static HiAppEvent.HiAppEventData parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return (HiAppEvent.HiAppEventData) PARSER.parseFrom(data, extensionRegistry);
        }

        public static HiAppEvent.HiAppEventData parseFrom(byte[] data)
                throws InvalidProtocolBufferException
        {
            return (HiAppEvent.HiAppEventData) PARSER.parseFrom(data);
        }

        public static HiAppEvent.HiAppEventData parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return (HiAppEvent.HiAppEventData) PARSER.parseFrom(data, extensionRegistry);
        }

        public static HiAppEvent.HiAppEventData parseFrom(InputStream input)
                throws IOException
        {
            return (HiAppEvent.HiAppEventData) GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static HiAppEvent.HiAppEventData parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return (HiAppEvent.HiAppEventData) GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static HiAppEvent.HiAppEventData parseDelimitedFrom(InputStream input)
                throws IOException
        {
            return (HiAppEvent.HiAppEventData) GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static HiAppEvent.HiAppEventData parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return (HiAppEvent.HiAppEventData) GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static HiAppEvent.HiAppEventData parseFrom(CodedInputStream input)
                throws IOException
        {
            return (HiAppEvent.HiAppEventData) GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static HiAppEvent.HiAppEventData parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return (HiAppEvent.HiAppEventData) GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public HiAppEvent.HiAppEventData.Builder newBuilderForType() {
            return newBuilder();
        }

        public static HiAppEvent.HiAppEventData.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static HiAppEvent.HiAppEventData.Builder newBuilder(HiAppEvent.HiAppEventData prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public HiAppEvent.HiAppEventData.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new HiAppEvent.HiAppEventData.Builder()
                    : new HiAppEvent.HiAppEventData.Builder().mergeFrom(this);
        }

        @Override
        protected HiAppEvent.HiAppEventData.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent)
        {
            HiAppEvent.HiAppEventData.Builder builder = new HiAppEvent.HiAppEventData.Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder>
                implements HiAppEvent.HiAppEventDataOrBuilder
        {
            public static final Descriptors.Descriptor getDescriptor() {
                return HiAppEvent.internal_static_hiappevent_HiAppEventData_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return HiAppEvent.internal_static_hiappevent_HiAppEventData_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(HiAppEvent.HiAppEventData.class,
                                Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessageV3.alwaysUseFieldBuilders) {}
            }

            @Override
            public HiAppEvent.HiAppEventData.Builder clear() {
                super.clear();
                this.data_ = LazyStringArrayList.EMPTY;
                this.bitField0_ &= ~1;
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return HiAppEvent.internal_static_hiappevent_HiAppEventData_descriptor;
            }

            @Override
            public HiAppEvent.HiAppEventData getDefaultInstanceForType() {
                return HiAppEvent.HiAppEventData.getDefaultInstance();
            }

            @Override
            public HiAppEvent.HiAppEventData build() {
                HiAppEvent.HiAppEventData result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public HiAppEvent.HiAppEventData buildPartial() {
                HiAppEvent.HiAppEventData result = new HiAppEvent.HiAppEventData(this);
                int from_bitField0_ = this.bitField0_;
                if ((this.bitField0_ & 1) == 1) {
                    this.data_ = this.data_.getUnmodifiableView();
                    this.bitField0_ &= ~1;
                }
                result.data_ = this.data_;
                onBuilt();
                return result;
            }

            @Override
            public HiAppEvent.HiAppEventData.Builder clone() {
                return (HiAppEvent.HiAppEventData.Builder) super.clone();
            }

            @Override
            public HiAppEvent.HiAppEventData.Builder setField(Descriptors.FieldDescriptor field, Object value)
            {
                return (HiAppEvent.HiAppEventData.Builder) super.setField(field, value);
            }

            @Override
            public HiAppEvent.HiAppEventData.Builder clearField(Descriptors.FieldDescriptor field)
            {
                return (HiAppEvent.HiAppEventData.Builder) super.clearField(field);
            }

            @Override
            public HiAppEvent.HiAppEventData.Builder clearOneof(Descriptors.OneofDescriptor oneof)
            {
                return (HiAppEvent.HiAppEventData.Builder) super.clearOneof(oneof);
            }

            @Override
            public HiAppEvent.HiAppEventData.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value)
            {
                return (HiAppEvent.HiAppEventData.Builder) super.setRepeatedField(field, index, value);
            }

            @Override
            public HiAppEvent.HiAppEventData.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
            {
                return (HiAppEvent.HiAppEventData.Builder) super.addRepeatedField(field, value);
            }

            @Override
            public HiAppEvent.HiAppEventData.Builder mergeFrom(Message other) {
                if (other instanceof HiAppEvent.HiAppEventData) {
                    return mergeFrom((HiAppEvent.HiAppEventData) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public HiAppEvent.HiAppEventData.Builder mergeFrom(HiAppEvent.HiAppEventData other) {
                if (other == HiAppEvent.HiAppEventData.getDefaultInstance()) {
                    return this;
                }
                if (!other.data_.isEmpty()) {
                    if (this.data_.isEmpty()) {
                        this.data_ = other.data_;
                        this.bitField0_ &= ~1;
                    }
                    else {
                        ensureDataIsMutable();
                        this.data_.addAll(other.data_);
                    }
                    onChanged();
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public HiAppEvent.HiAppEventData.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException
            {
                HiAppEvent.HiAppEventData parsedMessage = null;
                try {
                    parsedMessage = (HiAppEvent.HiAppEventData) HiAppEvent.HiAppEventData.PARSER.parsePartialFrom(input,
                            extensionRegistry);
                }
                catch (InvalidProtocolBufferException e) {
                    parsedMessage = (HiAppEvent.HiAppEventData) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                }
                finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private int bitField0_;

            private LazyStringList data_ = LazyStringArrayList.EMPTY;

            private void ensureDataIsMutable() {
                if ((this.bitField0_ & 1) != 1) {
                    this.data_ = new LazyStringArrayList(this.data_);
                    this.bitField0_ |= 1;
                }
            }

            @Override
            public ProtocolStringList getDataList() {
                return this.data_.getUnmodifiableView();
            }

            @Override
            public int getDataCount() {
                return this.data_.size();
            }

            @Override
            public String getData(int index) {
                return this.data_.get(index);
            }

            @Override
            public ByteString getDataBytes(int index) {
                return this.data_.getByteString(index);
            }

            public HiAppEvent.HiAppEventData.Builder setData(int index, String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDataIsMutable();
                this.data_.set(index, value);
                onChanged();
                return this;
            }

            public HiAppEvent.HiAppEventData.Builder addData(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDataIsMutable();
                this.data_.add(value);
                onChanged();
                return this;
            }

            public HiAppEvent.HiAppEventData.Builder addAllData(Iterable<String> values) {
                ensureDataIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.data_);
                onChanged();
                return this;
            }

            public HiAppEvent.HiAppEventData.Builder clearData() {
                this.data_ = LazyStringArrayList.EMPTY;
                this.bitField0_ &= ~1;
                onChanged();
                return this;
            }

            public HiAppEvent.HiAppEventData.Builder addDataBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);
                ensureDataIsMutable();
                this.data_.add(value);
                onChanged();
                return this;
            }

            @Override
            public final HiAppEvent.HiAppEventData.Builder setUnknownFields(final UnknownFieldSet unknownFields)
            {
                return (HiAppEvent.HiAppEventData.Builder) super.setUnknownFieldsProto3(unknownFields);
            }

            @Override
            public final HiAppEvent.HiAppEventData.Builder mergeUnknownFields(final UnknownFieldSet unknownFields)
            {
                return (HiAppEvent.HiAppEventData.Builder) super.mergeUnknownFields(unknownFields);
            }
        }

        private static final HiAppEvent.HiAppEventData DEFAULT_INSTANCE = new HiAppEvent.HiAppEventData();

        public static HiAppEvent.HiAppEventData getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<HiAppEventData> PARSER = new AbstractParser<HiAppEventData>() {
            @Override
            public HiAppEvent.HiAppEventData parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException
            {
                return new HiAppEvent.HiAppEventData(input, extensionRegistry);
            }
        };

        public static Parser<HiAppEventData> parser() {
            return PARSER;
        }

        @Override
        public Parser<HiAppEventData> getParserForType() {
            return PARSER;
        }

        @Override
        public HiAppEvent.HiAppEventData getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    private static final com.android.tools.idea.protobuf.Descriptors.Descriptor internal_static_hiappevent_HiAppEventQuery_descriptor;
    private static final com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_hiappevent_HiAppEventQuery_fieldAccessorTable;
    private static final com.android.tools.idea.protobuf.Descriptors.Descriptor internal_static_hiappevent_HiAppEventData_descriptor;
    private static final com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_hiappevent_HiAppEventData_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        String[] descriptorData = {"\n\u0010hiappevent.proto\u0012\nhiappevent\"J\n\u000fHiAppEventQuery\u0012\u0012\n\nstart_time\u0018\u0001 \u0001(\u0003\u0012\u0010\n\bend_time\u0018\u0002 \u0001(\u0003\u0012\u0011\n\tlog_count\u0018\u0003 \u0001(\u0005\"\u001e\n\u000eHiAppEventData\u0012\f\n\u0004data\u0018\u0001 \u0003(\tB-\n\u001fcom.huawei.ide.proto.HiAppEventB\nHiAppEventb\u0006proto3"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                HiAppEvent.descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
        internal_static_hiappevent_HiAppEventQuery_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_hiappevent_HiAppEventQuery_fieldAccessorTable =
                new com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable(internal_static_hiappevent_HiAppEventQuery_descriptor,
                        new String[]{"StartTime", "EndTime", "LogCount",});
        internal_static_hiappevent_HiAppEventData_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_hiappevent_HiAppEventData_fieldAccessorTable =
                new com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable(internal_static_hiappevent_HiAppEventData_descriptor, new String[]
                        {"Data",});
    }
}
