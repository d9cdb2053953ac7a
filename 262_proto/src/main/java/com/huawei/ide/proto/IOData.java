/*
 * Defines two immutable protobuf messages of unsigned 64-bit I/O counters: one with two character
 * counts, one with seven counters that add syscall counts and byte counts. Each message class
 * parses from bytes or streams through its shared static PARSER, writes back through writeTo, and
 * is changed only by copying into its nested Builder, setting values and building a new instance.
 * Message and Builder both implement the matching OrBuilder interface, so callers can read either
 * through one view. A static block at the end of the outer class builds the file descriptor and
 * per-message accessor tables that the message classes use for reflection; it must run before any
 * reflective call.
 */
package com.huawei.ide.proto;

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
import com.android.tools.idea.protobuf.Message;
import com.android.tools.idea.protobuf.MessageOrBuilder;
import com.android.tools.idea.protobuf.Parser;
import com.android.tools.idea.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holder class that is never instantiated; it owns the file-level descriptor state and nests both
 * message types, their builders and their read-only interfaces.
 */
public final class IOData {
  /**
   * Private so the class acts only as a namespace for the static members below.
   */
  private IOData() {}
  /**
   * Empty because the messages declare no extensions; it still lets callers register this file
   * alongside others without special cases.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The full registry is a subtype of the lite one, so the cast only selects the overload above
    // and both paths do the same nothing.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view shared by DiskIOData and its Builder, so code that only reads the two counters
   * can accept either a finished message or one still being built.
   */
  public interface DiskIODataOrBuilder extends
      // @@protoc_insertion_point(interface_extends:io.DiskIOData)
      MessageOrBuilder {

    /**
     * <pre>
     *characters read
     * </pre>
     *
     * <code>uint64 rchar = 1;</code>
     */
    long getRchar();

    /**
     * <pre>
     *characters written*
     * </pre>
     *
     * <code>uint64 wchar = 2;</code>
     */
    long getWchar();
  }
  /**
   * Protobuf type {@code io.DiskIOData}
   */
  public  static final class DiskIOData extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:io.DiskIOData)
      DiskIODataOrBuilder {
    // Use DiskIOData.newBuilder() to construct.
    private DiskIOData(GeneratedMessageV3.Builder<?> builder) {
      // Used only by Builder.buildPartial, which copies the field values into the new instance
      // right after this call.
      super(builder);
    }
    /**
     * Starts every counter at zero, the proto3 default; the default instance and the parsing
     * constructor both begin from this state.
     */
    private DiskIOData() {
      rchar_ = 0L;
      wchar_ = 0L;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
      // Returns the fields the parser did not recognise, so they survive a parse-and-rewrite round
      // trip.
      return this.unknownFields;
    }
    /**
     * Reads fields in a loop until the stream ends or an end-group tag appears; a repeated field
     * number overwrites the earlier value, so the last occurrence wins.
     */
    private DiskIOData(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Sets both counters to zero so any field missing from the input keeps its default.
      this();
      int mutable_bitField0_ = 0;
      // Gathers every tag not handled below; it is built into the message in the finally block
      // even if parsing fails.
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 once the input is exhausted, which is the normal way out of the
          // loop.
          int tag = input.readTag();
          // A tag is the field number shifted left by three, ORed with the wire type; only varint
          // tags (wire type 0) for fields 1 and 2 are matched, so the same field numbers sent with
          // another wire type fall to default and are kept as unknown.
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              // The helper returns false on an end-group tag, which ends this message; otherwise
              // it stores or skips the field and the loop continues.
              if (!parseUnknownFieldProto3(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // 8 is field 1 with wire type 0, since 1 shifted left by three is 8.
            case 8: {

              rchar_ = input.readUInt64();
              break;
            }
            // 16 is field 2 with wire type 0, since 2 shifted left by three is 16.
            case 16: {

              wchar_ = input.readUInt64();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches whatever was read so far, so Builder.mergeFrom can recover the partial values
        // before rethrowing.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Wraps a plain stream failure in the protobuf exception type so callers handle one
        // exception type, again carrying the partial message.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(this);
      } finally {
        // Runs on success and failure alike, so an unfinished message still has a non-null
        // unknown-field set.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Returns the descriptor the outer static block pulled from the file descriptor at index 0.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return IOData.internal_static_io_DiskIOData_descriptor;
    }

    /**
     * Reflective getters and setters resolve through this table; the ensure call binds it to this
     * class and its Builder when it is first needed.
     */
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return IOData.internal_static_io_DiskIOData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              DiskIOData.class, DiskIOData.Builder.class);
    }

    /**
     * Field number used both in the wire tag and as a mixing constant in hashCode.
     */
    public static final int RCHAR_FIELD_NUMBER = 1;
    /**
     * Holds an unsigned 64-bit value in a signed long; values above Long.MAX_VALUE read back as
     * negative numbers with the same bits.
     */
    private long rchar_;
    /**
     * <pre>
     *characters read
     * </pre>
     *
     * <code>uint64 rchar = 1;</code>
     */
    @Override
    public long getRchar() {
      return rchar_;
    }

    public static final int WCHAR_FIELD_NUMBER = 2;
    private long wchar_;
    /**
     * <pre>
     *characters written*
     * </pre>
     *
     * <code>uint64 wchar = 2;</code>
     */
    @Override
    public long getWchar() {
      return wchar_;
    }

    /**
     * Tri-state cache: -1 not yet checked, 1 initialized, 0 not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // The message has no required fields, so the check always succeeds and only the cache is
      // updated.
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Proto3 skips fields equal to zero, so a message with both counters at zero writes only its
      // unknown fields, possibly nothing at all.
      if (rchar_ != 0L) {
        output.writeUInt64(1, rchar_);
      }
      if (wchar_ != 0L) {
        output.writeUInt64(2, wchar_);
      }
      // Unknown fields are written after the known ones, so bytes this class did not understand
      // are passed on unchanged.
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // -1 means not yet computed; the cached size stays valid because the message cannot change
      // after construction.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (rchar_ != 0L) {
        // Size is the tag plus the varint value; for rchar 300 the tag takes 1 byte and 300 needs
        // 9 bits, so 2 varint bytes, 3 in total.
        size += CodedOutputStream
          .computeUInt64Size(1, rchar_);
      }
      if (wchar_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(2, wchar_);
      }
      size += unknownFields.getSerializedSize();
      // Kept so writeTo callers and length-delimited writers do not recompute the size each time.
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // Same instance is equal without comparing fields.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof DiskIOData)) {
        // For any other type the base class decides, so a DiskIOData never equals an unrelated
        // message through this path.
        return super.equals(obj);
      }
      DiskIOData other = (DiskIOData) obj;

      // Compares each counter by value and then the unknown fields, so two messages that differ
      // only in unrecognised data are not equal.
      boolean result = true;
      result = result && (getRchar()
          == other.getRchar());
      result = result && (getWchar()
          == other.getWchar());
      result = result && unknownFields.equals(other.unknownFields);
      return result;
    }

    @Override
    public int hashCode() {
      // Zero marks a hash not yet computed; the stored value is reused because the fields never
      // change.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts at 41 and mixes in the descriptor, so messages of different types with equal values
      // tend to hash apart.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      // Each field adds its number and then its value's hash, so swapping the two counters
      // generally changes the result.
      hash = (37 * hash) + RCHAR_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getRchar());
      hash = (37 * hash) + WCHAR_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getWchar());
      // Unknown fields take part, matching equals, which also compares them.
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every parseFrom overload hands the input to PARSER, which throws
     * InvalidProtocolBufferException on malformed bytes; an empty input yields a message with both
     * counters at zero.
     */
    public static DiskIOData parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static DiskIOData parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DiskIOData parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static DiskIOData parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DiskIOData parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static DiskIOData parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The stream variants let a plain IOException from the stream escape as IOException instead of
     * wrapping it.
     */
    public static DiskIOData parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static DiskIOData parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then exactly that many bytes, so several messages can
     * be read one after another from one stream.
     */
    public static DiskIOData parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static DiskIOData parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Parses from an already positioned coded stream, continuing from its current position.
     */
    public static DiskIOData parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static DiskIOData parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Builder factories: a fresh builder holds all zeros, and the prototype variant copies every
     * non-zero field from the given message.
     */
    @Override
    public DiskIOData.Builder newBuilderForType() { return newBuilder(); }
    public static DiskIOData.Builder newBuilder() {
      // Goes through toBuilder on the default instance, which returns an empty builder without
      // merging.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static DiskIOData.Builder newBuilder(DiskIOData prototype) {
      // Merging into an empty builder copies the prototype; its zero fields are left at zero, so
      // the result equals the prototype.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public DiskIOData.Builder toBuilder() {
      // The default instance is all zeros, so it skips the merge; any other instance is copied
      // through mergeFrom.
      return this == DEFAULT_INSTANCE
          ? new DiskIOData.Builder() : new DiskIOData.Builder().mergeFrom(this);
    }

    @Override
    protected DiskIOData.Builder newBuilderForType(
        BuilderParent parent) {
      // The parent is notified through onChanged when this builder changes, for use when a builder
      // is nested in another builder.
      DiskIOData.Builder builder = new DiskIOData.Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code io.DiskIOData}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<DiskIOData.Builder> implements
        // @@protoc_insertion_point(builder_implements:io.DiskIOData)
        DiskIODataOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return IOData.internal_static_io_DiskIOData_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return IOData.internal_static_io_DiskIOData_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                DiskIOData.class, DiskIOData.Builder.class);
      }

      // Construct using com.huawei.ide.proto.IOData.DiskIOData.newBuilder()
      private Builder() {
        // The message has no nested message fields, so the body of the check below is empty and
        // nothing extra is set up.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessageV3
                .alwaysUseFieldBuilders) {
        }
      }
      /**
       * Resets both counters to zero after the base class clears the unknown fields.
       */
      @Override
      public DiskIOData.Builder clear() {
        super.clear();
        rchar_ = 0L;

        wchar_ = 0L;

        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return IOData.internal_static_io_DiskIOData_descriptor;
      }

      @Override
      public DiskIOData getDefaultInstanceForType() {
        return DiskIOData.getDefaultInstance();
      }

      @Override
      public DiskIOData build() {
        // Checks initialization before returning; with no required fields the check never fails
        // here.
        DiskIOData result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public DiskIOData buildPartial() {
        // Copies values into a new instance, so later setter calls on this builder do not affect
        // messages already built.
        DiskIOData result = new DiskIOData(this);
        result.rchar_ = rchar_;
        result.wchar_ = wchar_;
        // Tells the base builder a message was produced, which changes how it reports later
        // changes to a parent.
        onBuilt();
        return result;
      }

      @Override
      public DiskIOData.Builder clone() {
        // These overrides only narrow the return type to this Builder, so chained calls keep the
        // concrete type.
        return (DiskIOData.Builder) super.clone();
      }
      @Override
      public DiskIOData.Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (DiskIOData.Builder) super.setField(field, value);
      }
      @Override
      public DiskIOData.Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (DiskIOData.Builder) super.clearField(field);
      }
      @Override
      public DiskIOData.Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (DiskIOData.Builder) super.clearOneof(oneof);
      }
      @Override
      public DiskIOData.Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (DiskIOData.Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public DiskIOData.Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (DiskIOData.Builder) super.addRepeatedField(field, value);
      }
      @Override
      public DiskIOData.Builder mergeFrom(Message other) {
        // A DiskIOData goes to the typed merge below; other messages go through the base class's
        // reflective field-by-field merge.
        if (other instanceof DiskIOData) {
          return mergeFrom((DiskIOData)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public DiskIOData.Builder mergeFrom(DiskIOData other) {
        // Merging the default instance would change nothing, so it returns at once.
        if (other == DiskIOData.getDefaultInstance()) return this;
        // Only non-zero counters overwrite: merging rchar 0 into a builder holding 7 leaves 7, so
        // merging cannot reset a field to zero.
        if (other.getRchar() != 0L) {
          setRchar(other.getRchar());
        }
        if (other.getWchar() != 0L) {
          setWchar(other.getWchar());
        }
        // Unknown fields from the other message are added to this builder's own rather than
        // replacing them.
        this.mergeUnknownFields(other.unknownFields);
        // Notifies any parent builder once after all fields are copied.
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // No required fields, so a builder can always be built.
        return true;
      }

      @Override
      public DiskIOData.Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // Parses a whole message first and then merges it, so fields already set here are kept
        // unless the input carries non-zero values for them.
        DiskIOData parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // On a parse error the partial message attached by the parsing constructor is picked up,
          // so fields read before the error are still merged in the finally block.
          parsedMessage = (DiskIOData) e.getUnfinishedMessage();
          // Rethrows the underlying IOException when the error came from the stream itself,
          // otherwise the protobuf exception.
          throw e.unwrapIOException();
        } finally {
          // Null only if parsing threw before any message object was attached.
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Builder-side copy of field 1; starts at zero through the Java default and is reset by
       * clear.
       */
      private long rchar_ ;
      /**
       * <pre>
       *characters read
       * </pre>
       *
       * <code>uint64 rchar = 1;</code>
       */
      @Override
      public long getRchar() {
        return rchar_;
      }
      /**
       * <pre>
       *characters read
       * </pre>
       *
       * <code>uint64 rchar = 1;</code>
       */
      public DiskIOData.Builder setRchar(long value) {
        
        // Any long is accepted; -1 stands for the unsigned maximum 2^64-1 and is written as a
        // 10-byte varint.
        rchar_ = value;
        // Marks this builder changed and informs a parent builder, if one is attached.
        onChanged();
        return this;
      }
      /**
       * <pre>
       *characters read
       * </pre>
       *
       * <code>uint64 rchar = 1;</code>
       */
      public DiskIOData.Builder clearRchar() {
        
        // Zero is the proto3 default, so a cleared field is omitted on write.
        rchar_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Builder-side copy of field 2, handled like rchar_.
       */
      private long wchar_ ;
      /**
       * <pre>
       *characters written*
       * </pre>
       *
       * <code>uint64 wchar = 2;</code>
       */
      @Override
      public long getWchar() {
        return wchar_;
      }
      /**
       * <pre>
       *characters written*
       * </pre>
       *
       * <code>uint64 wchar = 2;</code>
       */
      public DiskIOData.Builder setWchar(long value) {
        
        // Accepts any long, including negatives that stand for values above Long.MAX_VALUE.
        wchar_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *characters written*
       * </pre>
       *
       * <code>uint64 wchar = 2;</code>
       */
      public DiskIOData.Builder clearWchar() {
        
        // Back to the default, so wchar no longer appears in serialized output.
        wchar_ = 0L;
        onChanged();
        return this;
      }
      @Override
      public final DiskIOData.Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Uses the proto3 variant of the base setter for this message's unknown fields.
        return super.setUnknownFieldsProto3(unknownFields);
      }

      @Override
      public final DiskIOData.Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Adds the given unknown fields to those already held instead of replacing them.
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:io.DiskIOData)
    }

    // @@protoc_insertion_point(class_scope:io.DiskIOData)
    private static final DiskIOData DEFAULT_INSTANCE;
    static {
      // Built through the zeroing constructor; used as the empty template for builders and as the
      // parse-free default value.
      DEFAULT_INSTANCE = new DiskIOData();
    }

    /**
     * Shared immutable instance with both counters at zero.
     */
    public static DiskIOData getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Stateless parser shared by every parse entry point; each call runs the parsing constructor
     * on a fresh instance.
     */
    private static final Parser<DiskIOData>
        PARSER = new AbstractParser<DiskIOData>() {
      @Override
      public DiskIOData parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // The constructor throws with the partial message attached, which callers can retrieve
        // from the exception.
        return new DiskIOData(input, extensionRegistry);
      }
    };

    /**
     * Same parser object as getParserForType, exposed statically for code that has no instance.
     */
    public static Parser<DiskIOData> parser() {
      return PARSER;
    }

    @Override
    public Parser<DiskIOData> getParserForType() {
      return PARSER;
    }

    @Override
    public DiskIOData getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view shared by ProcIOData and its Builder, covering the two character counts plus
   * syscall and byte counters.
   */
  public interface ProcIODataOrBuilder extends
      // @@protoc_insertion_point(interface_extends:io.ProcIOData)
      MessageOrBuilder {

    /**
     * <pre>
     *characters read
     * </pre>
     *
     * <code>uint64 rchar = 1;</code>
     */
    long getRchar();

    /**
     * <pre>
     *characters written*
     * </pre>
     *
     * <code>uint64 wchar = 2;</code>
     */
    long getWchar();

    /**
     * <pre>
     *read syscalls
     * </pre>
     *
     * <code>uint64 syscr = 3;</code>
     */
    long getSyscr();

    /**
     * <pre>
     *write syscalls
     * </pre>
     *
     * <code>uint64 syscw = 4;</code>
     */
    long getSyscw();

    /**
     * <pre>
     *read bytes
     * </pre>
     *
     * <code>uint64 read_bytes = 5;</code>
     */
    long getReadBytes();

    /**
     * <pre>
     *write bytes
     * </pre>
     *
     * <code>uint64 write_bytes = 6;</code>
     */
    long getWriteBytes();

    /**
     * <pre>
     *cancalled write bytes
     * </pre>
     *
     * <code>uint64 cancalled_write_bytes = 7;</code>
     */
    long getCancalledWriteBytes();
  }
  /**
   * <pre>
   *The IO Counters for io
   * </pre>
   *
   * Protobuf type {@code io.ProcIOData}
   */
  public  static final class ProcIOData extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:io.ProcIOData)
      ProcIODataOrBuilder {
    // Use ProcIOData.newBuilder() to construct.
    private ProcIOData(GeneratedMessageV3.Builder<?> builder) {
      // Used only by Builder.buildPartial, which fills in all seven counters right after this
      // call.
      super(builder);
    }
    /**
     * All seven counters start at zero, the proto3 default, for both the default instance and
     * parsing.
     */
    private ProcIOData() {
      rchar_ = 0L;
      wchar_ = 0L;
      syscr_ = 0L;
      syscw_ = 0L;
      readBytes_ = 0L;
      writeBytes_ = 0L;
      cancalledWriteBytes_ = 0L;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
      // Unrecognised fields kept from parsing, rewritten unchanged by writeTo.
      return this.unknownFields;
    }
    /**
     * Same loop as DiskIOData's parser, extended to seven varint fields; the last value seen for a
     * field number wins.
     */
    private ProcIOData(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Zeroes every counter so any field missing from the input stays at its default.
      this();
      int mutable_bitField0_ = 0;
      // Collects tags not matched below; it is built into the message even when parsing fails.
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // A tag of 0 signals the end of input.
          int tag = input.readTag();
          // Cases match field number times 8 with wire type 0; a known field number carrying
          // another wire type goes to default and is kept as unknown.
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              // Returns false on an end-group tag, ending this message; other unknown fields are
              // stored and the loop continues.
              if (!parseUnknownFieldProto3(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Field 1, tag 1 shifted left by three.
            case 8: {

              rchar_ = input.readUInt64();
              break;
            }
            case 16: {

              wchar_ = input.readUInt64();
              break;
            }
            // Field 3, tag 3 shifted left by three, 24.
            case 24: {

              syscr_ = input.readUInt64();
              break;
            }
            case 32: {

              syscw_ = input.readUInt64();
              break;
            }
            // Field 5, tag 5 shifted left by three, 40.
            case 40: {

              readBytes_ = input.readUInt64();
              break;
            }
            case 48: {

              writeBytes_ = input.readUInt64();
              break;
            }
            // Field 7, tag 7 shifted left by three, 56; still below 128, so every tag here fits in
            // one byte.
            case 56: {

              cancalledWriteBytes_ = input.readUInt64();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partial message is attached so Builder.mergeFrom can keep the fields read before the
        // error.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Plain stream errors are wrapped into the protobuf exception type, with the partial
        // message attached.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(this);
      } finally {
        // Runs whether parsing succeeded or not, so unknownFields is never left unset.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Descriptor taken at index 1 of the file's message types by the outer static block.
      return IOData.internal_static_io_ProcIOData_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the reflective accessor table to this class and its Builder on first use.
      return IOData.internal_static_io_ProcIOData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ProcIOData.class, ProcIOData.Builder.class);
    }

    /**
     * Field numbers 1 to 7 appear in wire tags and in hashCode mixing.
     */
    public static final int RCHAR_FIELD_NUMBER = 1;
    /**
     * Each counter is an unsigned 64-bit value held in a signed long; large values read as
     * negative with the same bits.
     */
    private long rchar_;
    /**
     * <pre>
     *characters read
     * </pre>
     *
     * <code>uint64 rchar = 1;</code>
     */
    @Override
    public long getRchar() {
      return rchar_;
    }

    public static final int WCHAR_FIELD_NUMBER = 2;
    private long wchar_;
    /**
     * <pre>
     *characters written*
     * </pre>
     *
     * <code>uint64 wchar = 2;</code>
     */
    @Override
    public long getWchar() {
      return wchar_;
    }

    public static final int SYSCR_FIELD_NUMBER = 3;
    private long syscr_;
    /**
     * <pre>
     *read syscalls
     * </pre>
     *
     * <code>uint64 syscr = 3;</code>
     */
    @Override
    public long getSyscr() {
      return syscr_;
    }

    public static final int SYSCW_FIELD_NUMBER = 4;
    private long syscw_;
    /**
     * <pre>
     *write syscalls
     * </pre>
     *
     * <code>uint64 syscw = 4;</code>
     */
    @Override
    public long getSyscw() {
      return syscw_;
    }

    public static final int READ_BYTES_FIELD_NUMBER = 5;
    private long readBytes_;
    /**
     * <pre>
     *read bytes
     * </pre>
     *
     * <code>uint64 read_bytes = 5;</code>
     */
    @Override
    public long getReadBytes() {
      return readBytes_;
    }

    public static final int WRITE_BYTES_FIELD_NUMBER = 6;
    private long writeBytes_;
    /**
     * <pre>
     *write bytes
     * </pre>
     *
     * <code>uint64 write_bytes = 6;</code>
     */
    @Override
    public long getWriteBytes() {
      return writeBytes_;
    }

    public static final int CANCALLED_WRITE_BYTES_FIELD_NUMBER = 7;
    private long cancalledWriteBytes_;
    /**
     * <pre>
     *cancalled write bytes
     * </pre>
     *
     * <code>uint64 cancalled_write_bytes = 7;</code>
     */
    @Override
    public long getCancalledWriteBytes() {
      return cancalledWriteBytes_;
    }

    /**
     * -1 unknown, 1 initialized, 0 not; with no required fields only 1 is ever stored.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Zero counters are skipped, so a message where only syscr is non-zero writes a single
      // field.
      if (rchar_ != 0L) {
        output.writeUInt64(1, rchar_);
      }
      if (wchar_ != 0L) {
        output.writeUInt64(2, wchar_);
      }
      if (syscr_ != 0L) {
        output.writeUInt64(3, syscr_);
      }
      if (syscw_ != 0L) {
        output.writeUInt64(4, syscw_);
      }
      if (readBytes_ != 0L) {
        output.writeUInt64(5, readBytes_);
      }
      if (writeBytes_ != 0L) {
        output.writeUInt64(6, writeBytes_);
      }
      if (cancalledWriteBytes_ != 0L) {
        output.writeUInt64(7, cancalledWriteBytes_);
      }
      // Unknown fields go last, so unrecognised input bytes are passed through.
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // -1 marks an uncomputed size; caching is valid because the message is immutable.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Each non-zero counter adds a one-byte tag plus its varint; for example write_bytes 1 costs
      // 2 bytes and a negative long costs 11.
      if (rchar_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(1, rchar_);
      }
      if (wchar_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(2, wchar_);
      }
      if (syscr_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(3, syscr_);
      }
      if (syscw_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(4, syscw_);
      }
      if (readBytes_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(5, readBytes_);
      }
      if (writeBytes_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(6, writeBytes_);
      }
      if (cancalledWriteBytes_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(7, cancalledWriteBytes_);
      }
      // Unknown fields are counted too, matching what writeTo emits.
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Non-ProcIOData objects are left to the base class.
      if (!(obj instanceof ProcIOData)) {
        return super.equals(obj);
      }
      ProcIOData other = (ProcIOData) obj;

      // All seven counters and the unknown fields must match; the && chain stops comparing after
      // the first difference.
      boolean result = true;
      result = result && (getRchar()
          == other.getRchar());
      result = result && (getWchar()
          == other.getWchar());
      result = result && (getSyscr()
          == other.getSyscr());
      result = result && (getSyscw()
          == other.getSyscw());
      result = result && (getReadBytes()
          == other.getReadBytes());
      result = result && (getWriteBytes()
          == other.getWriteBytes());
      result = result && (getCancalledWriteBytes()
          == other.getCancalledWriteBytes());
      result = result && unknownFields.equals(other.unknownFields);
      return result;
    }

    @Override
    public int hashCode() {
      // A stored hash of 0 means not yet computed.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Mixes the descriptor, then each field number and value in field order, then the unknown
      // fields, so the same values in different fields usually hash differently.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + RCHAR_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getRchar());
      hash = (37 * hash) + WCHAR_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getWchar());
      hash = (37 * hash) + SYSCR_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getSyscr());
      hash = (37 * hash) + SYSCW_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getSyscw());
      hash = (37 * hash) + READ_BYTES_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getReadBytes());
      hash = (37 * hash) + WRITE_BYTES_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getWriteBytes());
      hash = (37 * hash) + CANCALLED_WRITE_BYTES_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getCancalledWriteBytes());
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every overload delegates to PARSER; malformed input throws InvalidProtocolBufferException
     * and empty input gives an all-zero message.
     */
    public static ProcIOData parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ProcIOData parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ProcIOData parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ProcIOData parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ProcIOData parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ProcIOData parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream variants let a raw IOException from the stream pass through unwrapped.
     */
    public static ProcIOData parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ProcIOData parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix, then that many bytes, allowing several ProcIOData records in
     * one stream.
     */
    public static ProcIOData parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static ProcIOData parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static ProcIOData parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ProcIOData parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public ProcIOData.Builder newBuilderForType() { return newBuilder(); }
    public static ProcIOData.Builder newBuilder() {
      // Starts from the default instance, whose toBuilder returns an empty builder without
      // merging.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static ProcIOData.Builder newBuilder(ProcIOData prototype) {
      // Copies every non-zero field of the prototype into an empty builder.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public ProcIOData.Builder toBuilder() {
      // Skips merging for the all-zero default instance.
      return this == DEFAULT_INSTANCE
          ? new ProcIOData.Builder() : new ProcIOData.Builder().mergeFrom(this);
    }

    @Override
    protected ProcIOData.Builder newBuilderForType(
        BuilderParent parent) {
      // The parent builder is notified of changes through onChanged.
      ProcIOData.Builder builder = new ProcIOData.Builder(parent);
      return builder;
    }
    /**
     * <pre>
     *The IO Counters for io
     * </pre>
     *
     * Protobuf type {@code io.ProcIOData}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<ProcIOData.Builder> implements
        // @@protoc_insertion_point(builder_implements:io.ProcIOData)
        ProcIODataOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return IOData.internal_static_io_ProcIOData_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return IOData.internal_static_io_ProcIOData_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ProcIOData.class, ProcIOData.Builder.class);
      }

      // Construct using com.huawei.ide.proto.IOData.ProcIOData.newBuilder()
      private Builder() {
        // No nested message fields, so the forced-initialization check has nothing to set up.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessageV3
                .alwaysUseFieldBuilders) {
        }
      }
      @Override
      public ProcIOData.Builder clear() {
        // The base clear resets unknown fields; the seven counters are reset here.
        super.clear();
        rchar_ = 0L;

        wchar_ = 0L;

        syscr_ = 0L;

        syscw_ = 0L;

        readBytes_ = 0L;

        writeBytes_ = 0L;

        cancalledWriteBytes_ = 0L;

        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return IOData.internal_static_io_ProcIOData_descriptor;
      }

      @Override
      public ProcIOData getDefaultInstanceForType() {
        return ProcIOData.getDefaultInstance();
      }

      @Override
      public ProcIOData build() {
        // The initialization check cannot fail since the message has no required fields.
        ProcIOData result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public ProcIOData buildPartial() {
        // Values are copied, so further setter calls on this builder leave built messages
        // unchanged.
        ProcIOData result = new ProcIOData(this);
        result.rchar_ = rchar_;
        result.wchar_ = wchar_;
        result.syscr_ = syscr_;
        result.syscw_ = syscw_;
        result.readBytes_ = readBytes_;
        result.writeBytes_ = writeBytes_;
        result.cancalledWriteBytes_ = cancalledWriteBytes_;
        onBuilt();
        return result;
      }

      /**
       * These overrides only narrow the return type to ProcIOData.Builder for chaining.
       */
      @Override
      public ProcIOData.Builder clone() {
        return (ProcIOData.Builder) super.clone();
      }
      @Override
      public ProcIOData.Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (ProcIOData.Builder) super.setField(field, value);
      }
      @Override
      public ProcIOData.Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (ProcIOData.Builder) super.clearField(field);
      }
      @Override
      public ProcIOData.Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (ProcIOData.Builder) super.clearOneof(oneof);
      }
      @Override
      public ProcIOData.Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (ProcIOData.Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public ProcIOData.Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (ProcIOData.Builder) super.addRepeatedField(field, value);
      }
      @Override
      public ProcIOData.Builder mergeFrom(Message other) {
        // A ProcIOData takes the typed path; any other message is merged reflectively by the base
        // class.
        if (other instanceof ProcIOData) {
          return mergeFrom((ProcIOData)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public ProcIOData.Builder mergeFrom(ProcIOData other) {
        // Nothing to do for the default instance.
        if (other == ProcIOData.getDefaultInstance()) return this;
        // Only non-zero counters overwrite, so merging a message with syscr 0 leaves this
        // builder's syscr as it was, for example 12 stays 12.
        if (other.getRchar() != 0L) {
          setRchar(other.getRchar());
        }
        if (other.getWchar() != 0L) {
          setWchar(other.getWchar());
        }
        if (other.getSyscr() != 0L) {
          setSyscr(other.getSyscr());
        }
        if (other.getSyscw() != 0L) {
          setSyscw(other.getSyscw());
        }
        if (other.getReadBytes() != 0L) {
          setReadBytes(other.getReadBytes());
        }
        if (other.getWriteBytes() != 0L) {
          setWriteBytes(other.getWriteBytes());
        }
        if (other.getCancalledWriteBytes() != 0L) {
          setCancalledWriteBytes(other.getCancalledWriteBytes());
        }
        // Adds the other message's unknown fields to this builder's set.
        this.mergeUnknownFields(other.unknownFields);
        // One change notification after all copies.
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // No required fields, so building never fails for this reason.
        return true;
      }

      @Override
      public ProcIOData.Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // Parses a full message and merges it, keeping any field already set here unless the input
        // has a non-zero value for it.
        ProcIOData parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Recovers the partial message from the exception so fields read before the error are
          // merged in the finally block.
          parsedMessage = (ProcIOData) e.getUnfinishedMessage();
          // Rethrows the stream's own IOException when there is one, otherwise the protobuf
          // exception.
          throw e.unwrapIOException();
        } finally {
          // Null only if the parser failed before attaching a message.
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      private long rchar_ ;
      /**
       * <pre>
       *characters read
       * </pre>
       *
       * <code>uint64 rchar = 1;</code>
       */
      @Override
      public long getRchar() {
        return rchar_;
      }
      /**
       * <pre>
       *characters read
       * </pre>
       *
       * <code>uint64 rchar = 1;</code>
       */
      public ProcIOData.Builder setRchar(long value) {
        
        // Any long is stored; a negative value stands for an unsigned count above Long.MAX_VALUE.
        rchar_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *characters read
       * </pre>
       *
       * <code>uint64 rchar = 1;</code>
       */
      public ProcIOData.Builder clearRchar() {
        
        // Reset to the default zero, which is omitted on write.
        rchar_ = 0L;
        onChanged();
        return this;
      }

      private long wchar_ ;
      /**
       * <pre>
       *characters written*
       * </pre>
       *
       * <code>uint64 wchar = 2;</code>
       */
      @Override
      public long getWchar() {
        return wchar_;
      }
      /**
       * <pre>
       *characters written*
       * </pre>
       *
       * <code>uint64 wchar = 2;</code>
       */
      public ProcIOData.Builder setWchar(long value) {
        
        wchar_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *characters written*
       * </pre>
       *
       * <code>uint64 wchar = 2;</code>
       */
      public ProcIOData.Builder clearWchar() {
        
        wchar_ = 0L;
        onChanged();
        return this;
      }

      private long syscr_ ;
      /**
       * <pre>
       *read syscalls
       * </pre>
       *
       * <code>uint64 syscr = 3;</code>
       */
      @Override
      public long getSyscr() {
        return syscr_;
      }
      /**
       * <pre>
       *read syscalls
       * </pre>
       *
       * <code>uint64 syscr = 3;</code>
       */
      public ProcIOData.Builder setSyscr(long value) {
        
        // Stores the syscall count as given, with no range check.
        syscr_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *read syscalls
       * </pre>
       *
       * <code>uint64 syscr = 3;</code>
       */
      public ProcIOData.Builder clearSyscr() {
        
        syscr_ = 0L;
        onChanged();
        return this;
      }

      private long syscw_ ;
      /**
       * <pre>
       *write syscalls
       * </pre>
       *
       * <code>uint64 syscw = 4;</code>
       */
      @Override
      public long getSyscw() {
        return syscw_;
      }
      /**
       * <pre>
       *write syscalls
       * </pre>
       *
       * <code>uint64 syscw = 4;</code>
       */
      public ProcIOData.Builder setSyscw(long value) {
        
        syscw_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *write syscalls
       * </pre>
       *
       * <code>uint64 syscw = 4;</code>
       */
      public ProcIOData.Builder clearSyscw() {
        
        syscw_ = 0L;
        onChanged();
        return this;
      }

      private long readBytes_ ;
      /**
       * <pre>
       *read bytes
       * </pre>
       *
       * <code>uint64 read_bytes = 5;</code>
       */
      @Override
      public long getReadBytes() {
        return readBytes_;
      }
      /**
       * <pre>
       *read bytes
       * </pre>
       *
       * <code>uint64 read_bytes = 5;</code>
       */
      public ProcIOData.Builder setReadBytes(long value) {
        
        // Stores the byte count as given; onChanged below notifies any parent builder.
        readBytes_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *read bytes
       * </pre>
       *
       * <code>uint64 read_bytes = 5;</code>
       */
      public ProcIOData.Builder clearReadBytes() {
        
        readBytes_ = 0L;
        onChanged();
        return this;
      }

      private long writeBytes_ ;
      /**
       * <pre>
       *write bytes
       * </pre>
       *
       * <code>uint64 write_bytes = 6;</code>
       */
      @Override
      public long getWriteBytes() {
        return writeBytes_;
      }
      /**
       * <pre>
       *write bytes
       * </pre>
       *
       * <code>uint64 write_bytes = 6;</code>
       */
      public ProcIOData.Builder setWriteBytes(long value) {
        
        writeBytes_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *write bytes
       * </pre>
       *
       * <code>uint64 write_bytes = 6;</code>
       */
      public ProcIOData.Builder clearWriteBytes() {
        
        writeBytes_ = 0L;
        onChanged();
        return this;
      }

      private long cancalledWriteBytes_ ;
      /**
       * <pre>
       *cancalled write bytes
       * </pre>
       *
       * <code>uint64 cancalled_write_bytes = 7;</code>
       */
      @Override
      public long getCancalledWriteBytes() {
        return cancalledWriteBytes_;
      }
      /**
       * <pre>
       *cancalled write bytes
       * </pre>
       *
       * <code>uint64 cancalled_write_bytes = 7;</code>
       */
      public ProcIOData.Builder setCancalledWriteBytes(long value) {
        
        // Stores the value as given for field 7.
        cancalledWriteBytes_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *cancalled write bytes
       * </pre>
       *
       * <code>uint64 cancalled_write_bytes = 7;</code>
       */
      public ProcIOData.Builder clearCancalledWriteBytes() {
        
        // Zero means field 7 is left out of serialized output.
        cancalledWriteBytes_ = 0L;
        onChanged();
        return this;
      }
      @Override
      public final ProcIOData.Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Uses the proto3 variant of the base setter for the builder's unknown fields.
        return super.setUnknownFieldsProto3(unknownFields);
      }

      @Override
      public final ProcIOData.Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Combines the given unknown fields with those already held.
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:io.ProcIOData)
    }

    // @@protoc_insertion_point(class_scope:io.ProcIOData)
    private static final ProcIOData DEFAULT_INSTANCE;
    static {
      // All-zero shared instance, created once when the class loads.
      DEFAULT_INSTANCE = new ProcIOData();
    }

    public static ProcIOData getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Shared stateless parser; each parse builds a new message through the parsing constructor.
     */
    private static final Parser<ProcIOData>
        PARSER = new AbstractParser<ProcIOData>() {
      @Override
      public ProcIOData parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // On failure the constructor throws with the partial message attached.
        return new ProcIOData(input, extensionRegistry);
      }
    };

    public static Parser<ProcIOData> parser() {
      return PARSER;
    }

    @Override
    public Parser<ProcIOData> getParserForType() {
      return PARSER;
    }

    @Override
    public ProcIOData getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Filled once by the static block below and read by both message classes and their builders for
   * reflection.
   */
  private static final Descriptors.Descriptor
    internal_static_io_DiskIOData_descriptor;
  private static final 
    GeneratedMessageV3.FieldAccessorTable internal_static_io_DiskIOData_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_io_ProcIOData_descriptor;
  private static final 
    GeneratedMessageV3.FieldAccessorTable internal_static_io_ProcIOData_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Left non-final because it is set from inside the assigner callback rather than by direct
   * assignment.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of the schema for both message types, split across string literals; it is
    // passed unchanged to the descriptor builder below.
    String[] descriptorData = {
      "\n\rio_data.proto\022\002io\"*\n\nDiskIOData\022\r\n\005rc" +
      "har\030\001 \001(\004\022\r\n\005wchar\030\002 \001(\004\"\220\001\n\nProcIOData" +
      "\022\r\n\005rchar\030\001 \001(\004\022\r\n\005wchar\030\002 \001(\004\022\r\n\005syscr" +
      "\030\003 \001(\004\022\r\n\005syscw\030\004 \001(\004\022\022\n\nread_bytes\030\005 \001" +
      "(\004\022\023\n\013write_bytes\030\006 \001(\004\022\035\n\025cancalled_wr" +
      "ite_bytes\030\007 \001(\004B\036\n\024com.huawei.ide.proto" +
      "B\006IODatab\006proto3"
    };
    // Callback invoked while the file descriptor is built, storing the finished descriptor in the
    // static field.
    com.android.tools.idea.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.android.tools.idea.protobuf.Descriptors.FileDescriptor.    InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            descriptor = root;
            // Returning null means there are no extensions to register for this file.
            return null;
          }
        };
    // Builds the file descriptor from the serialized data with no dependency files, as the empty
    // array shows.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
    // Relies on message order in the serialized schema: index 0 is bound to DiskIOData and index 1
    // to ProcIOData.
    internal_static_io_DiskIOData_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names match the getters and setters by the Get/Set prefix, so Rchar maps to getRchar and
    // setRchar; the array order must follow the field order.
    internal_static_io_DiskIOData_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_DiskIOData_descriptor,
        new String[] { "Rchar", "Wchar", });
    // Second message type in the file, used for ProcIOData.
    internal_static_io_ProcIOData_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Seven accessor names, one for each field in field-number order, matching ProcIOData's
    // getters and builder setters.
    internal_static_io_ProcIOData_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_ProcIOData_descriptor,
        new String[] { "Rchar", "Wchar", "Syscr", "Syscw", "ReadBytes", "WriteBytes", "CancalledWriteBytes", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
