/*
 * Defines two protobuf message types: one records a process's ID and name, and the other reports
 * whether tracking it is supported. Each type has an immutable message class, a mutable Builder
 * and a single PARSER. Data enters either through a Builder's setters followed by build, or from
 * bytes through the parseFrom overloads, which go through PARSER to a private constructor that
 * reads tags from a CodedInputStream. writeTo and getSerializedSize skip fields holding their
 * default value and append any unknown fields kept from parsing. The static block at the end
 * builds the shared descriptors and field accessor tables that both types read.
 */
package wellenex;

/**
 * Holder for both message types. It has only static members and a private constructor, and it owns
 * the static descriptor and accessor-table fields that the nested classes read through
 * getDescriptor and internalGetFieldAccessorTable.
 */
public final class LayoutInspector {
  private LayoutInspector() {}
  /**
   * The body adds nothing to the given registry.
   */
  public static void registerAllExtensions(
      com.android.tools.idea.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.android.tools.idea.protobuf.ExtensionRegistry registry) {
    // ExtensionRegistry is a subtype of ExtensionRegistryLite, so this overload casts and reuses
    // the lite overload, keeping the two in step.
    registerAllExtensions(
        (com.android.tools.idea.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view shared by ForegroundProcess and its Builder, so code that only reads pid and
   * process name can accept either a finished message or a builder still being filled. Each string
   * field has a String getter and a ByteString getter that returns the same text as UTF-8 bytes.
   */
  public interface ForegroundProcessOrBuilder extends
      com.android.tools.idea.protobuf.MessageOrBuilder {

    /**
     * <pre>
     * The process ID
     * </pre>
     *
     * <code>string pid = 1;</code>
     */
    String getPid();
    /**
     * <pre>
     * The process ID
     * </pre>
     *
     * <code>string pid = 1;</code>
     */
    com.android.tools.idea.protobuf.ByteString
        getPidBytes();

    /**
     * <pre>
     * The process name
     * </pre>
     *
     * <code>string process_name = 2;</code>
     */
    String getProcessName();
    /**
     * <pre>
     * The process name
     * </pre>
     *
     * <code>string process_name = 2;</code>
     */
    com.android.tools.idea.protobuf.ByteString
        getProcessNameBytes();
  }
  /**
   * <pre>
   * An object storing information of the current foreground process.
   * </pre>
   *
   * Protobuf type {@code wellenex.ForegroundProcess}
   */
  public  static final class ForegroundProcess extends
      com.android.tools.idea.protobuf.GeneratedMessageV3 implements
      ForegroundProcessOrBuilder {
    /**
     * ForegroundProcess has no public setters: its fields are set only by the Builder through
     * buildPartial or by the parsing constructor. Both fields are proto3 strings whose default is
     * the empty string.
     */
    private static final long serialVersionUID = 0L;
    // Use ForegroundProcess.newBuilder() to construct.
    private ForegroundProcess(com.android.tools.idea.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // Used by Builder.buildPartial, which passes itself here and then copies pid_ and
      // processName_ straight into the new message.
      super(builder);
    }
    private ForegroundProcess() {
      // Empty strings are the proto3 defaults. The parsing constructor calls this first, so a
      // field absent from the input reads back as "" rather than null.
      pid_ = "";
      processName_ = "";
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Override of the GeneratedMessageV3 hook that creates an empty instance. The result has
      // both fields empty, the same state as DEFAULT_INSTANCE.
      return new ForegroundProcess();
    }

    @Override
    public final com.android.tools.idea.protobuf.UnknownFieldSet
    getUnknownFields() {
      // Returns the fields the parsing constructor read but did not recognise, which writeTo
      // writes back out unchanged.
      return this.unknownFields;
    }
    private ForegroundProcess(
        com.android.tools.idea.protobuf.CodedInputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      // Runs the no-argument constructor first so both fields start as empty strings before any
      // tag is read.
      this();
      // A registry is required. Null fails at once with NullPointerException, before any byte is
      // read from input.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      // Collects every tag that matches neither known field. The finally block builds it into
      // this.unknownFields even when parsing fails.
      com.android.tools.idea.protobuf.UnknownFieldSet.Builder unknownFields =
          com.android.tools.idea.protobuf.UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 once the input is exhausted, and the case 0 branch turns that into a
          // normal end of the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10, so pid
            // arrives as a length-prefixed string. If the tag appears more than once, the last
            // value wins.
            case 10: {
              // readStringRequireUtf8 throws InvalidProtocolBufferException when the bytes are not
              // valid UTF-8. That exception reaches the catch below while the message is only
              // partly filled.
              String s = input.readStringRequireUtf8();

              pid_ = s;
              break;
            }
            // Tag 18 is field 2 with wire type 2: (2 << 3) | 2 = 18, the process name. As with
            // pid, the last value read wins.
            case 18: {
              String s = input.readStringRequireUtf8();

              processName_ = s;
              break;
            }
            default: {
              // parseUnknownField keeps the tag and its payload in unknownFields. It returns false
              // only for a tag that ends a group, and that ends this message.
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (com.android.tools.idea.protobuf.InvalidProtocolBufferException e) {
        // Attaches this partly read message to the exception, so callers such as Builder.mergeFrom
        // can recover the fields parsed before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Other I/O failures from the stream are wrapped in InvalidProtocolBufferException, the
        // only checked type this constructor declares, and they also carry the partial message.
        throw new com.android.tools.idea.protobuf.InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike, so a partial message handed out through an
        // exception also carries the unknown fields read so far.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Reads the static descriptor that the LayoutInspector static block sets from message type 0
      // of the file descriptor.
      return LayoutInspector.internal_static_wellenex_ForegroundProcess_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // ensureFieldAccessorsInitialized binds the accessor names from the static block to this
      // class and its Builder on first use. The reflective field methods depend on this table.
      return LayoutInspector.internal_static_wellenex_ForegroundProcess_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ForegroundProcess.class, Builder.class);
    }

    /**
     * Wire number of pid. hashCode mixes it in, and it is the field number packed into tag 10
     * above.
     */
    public static final int PID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString with the same UTF-8 content, and each getter stores
     * back the form it returns. Because the field is volatile, a stored conversion is visible to
     * other threads. Both forms hold the same text, so two threads converting at once only repeat
     * work.
     */
    private volatile Object pid_;
    /**
     * <pre>
     * The process ID
     * </pre>
     *
     * <code>string pid = 1;</code>
     */
    @Override
    public String getPid() {
      // Returns a String as is; otherwise decodes the ByteString and caches the result. Example:
      // after parsing, pid_ is already a String, because the constructor stores
      // readStringRequireUtf8's result. After getPidBytes it is a ByteString until getPid runs
      // again.
      Object ref = pid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.android.tools.idea.protobuf.ByteString bs =
            (com.android.tools.idea.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        // Replacing the field with the decoded String lets the next getPid call skip decoding.
        pid_ = s;
        return s;
      }
    }
    /**
     * <pre>
     * The process ID
     * </pre>
     *
     * <code>string pid = 1;</code>
     */
    @Override
    public com.android.tools.idea.protobuf.ByteString
        getPidBytes() {
      // Inverse of getPid: encodes a String to UTF-8 and caches the ByteString. writeTo and
      // getSerializedSize call this before using pid_, so the text is not encoded again.
      Object ref = pid_;
      if (ref instanceof String) {
        com.android.tools.idea.protobuf.ByteString b =
            com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        // Switching the field to bytes here is what lets the writeString call in writeTo receive
        // pid_ already encoded.
        pid_ = b;
        return b;
      } else {
        return (com.android.tools.idea.protobuf.ByteString) ref;
      }
    }

    public static final int PROCESS_NAME_FIELD_NUMBER = 2;
    /**
     * Field 2. Everything said for pid_ applies here too, including the String-or-ByteString
     * caching.
     */
    private volatile Object processName_;
    /**
     * <pre>
     * The process name
     * </pre>
     *
     * <code>string process_name = 2;</code>
     */
    @Override
    public String getProcessName() {
      // Same decode-and-cache as getPid, applied to processName_.
      Object ref = processName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.android.tools.idea.protobuf.ByteString bs =
            (com.android.tools.idea.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        processName_ = s;
        return s;
      }
    }
    /**
     * <pre>
     * The process name
     * </pre>
     *
     * <code>string process_name = 2;</code>
     */
    @Override
    public com.android.tools.idea.protobuf.ByteString
        getProcessNameBytes() {
      // Same encode-and-cache as getPidBytes. writeTo and getSerializedSize rely on it leaving
      // processName_ as bytes.
      Object ref = processName_;
      if (ref instanceof String) {
        com.android.tools.idea.protobuf.ByteString b =
            com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        processName_ = b;
        return b;
      } else {
        return (com.android.tools.idea.protobuf.ByteString) ref;
      }
    }

    /**
     * Cache for isInitialized: -1 means not yet checked, 1 true, 0 false. The method below has
     * nothing to check, so 1 is the only value it stores.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // The first call records true, and every later call returns at the first test.
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(com.android.tools.idea.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Proto3 omits a string equal to its default, so an empty pid is not written. Example: pid
      // "42" writes one tag byte (10), one length byte (2) and the two bytes of "42", four bytes
      // in all.
      if (!getPidBytes().isEmpty()) {
        com.android.tools.idea.protobuf.GeneratedMessageV3.writeString(output, 1, pid_);
      }
      if (!getProcessNameBytes().isEmpty()) {
        com.android.tools.idea.protobuf.GeneratedMessageV3.writeString(output, 2, processName_);
      }
      // Unknown fields go out after the known ones, so bytes kept from parsing survive a
      // parse-then-write round trip.
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize is an inherited field that holds -1 until computed. This message's field
      // values do not change after construction, so the first result is reused.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (!getPidBytes().isEmpty()) {
        // computeStringSize counts the tag, the length prefix and the UTF-8 bytes. For pid "42"
        // that is 1 + 1 + 2 = 4, matching what writeTo emits.
        size += com.android.tools.idea.protobuf.GeneratedMessageV3.computeStringSize(1, pid_);
      }
      if (!getProcessNameBytes().isEmpty()) {
        size += com.android.tools.idea.protobuf.GeneratedMessageV3.computeStringSize(2, processName_);
      }
      // Unknown fields are counted as well, so the total equals the number of bytes writeTo
      // produces.
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // The same reference returns true before any string is decoded.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof ForegroundProcess)) {
        // An object of another type is passed to the superclass comparison rather than answered
        // false here.
        return super.equals(obj);
      }
      ForegroundProcess other = (ForegroundProcess) obj;

      // Compares decoded Strings, so a message holding pid as a String and one holding the same
      // text as a ByteString compare equal.
      if (!getPid()
          .equals(other.getPid())) return false;
      if (!getProcessName()
          .equals(other.getProcessName())) return false;
      // Unknown fields count toward equality. Two messages with the same pid and name differ if
      // only one carried an extra unrecognised field from parsing.
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // memoizedHashCode uses 0 to mean not yet computed, so a hash that happens to be 0 is
      // recomputed on every call. Any other result is cached.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Mixes in the descriptor, then each field number followed by that field's value hash, then
      // the unknown fields. equals compares the same values, so equal messages get equal hashes.
      // Any int overflow wraps silently, as Java defines.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + PID_FIELD_NUMBER;
      hash = (53 * hash) + getPid().hashCode();
      hash = (37 * hash) + PROCESS_NAME_FIELD_NUMBER;
      hash = (53 * hash) + getProcessName().hashCode();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * The ByteBuffer, ByteString and byte-array overloads go straight to PARSER and declare only
     * InvalidProtocolBufferException for malformed input.
     */
    public static ForegroundProcess parseFrom(
        java.nio.ByteBuffer data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ForegroundProcess parseFrom(
        java.nio.ByteBuffer data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ForegroundProcess parseFrom(
        com.android.tools.idea.protobuf.ByteString data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ForegroundProcess parseFrom(
        com.android.tools.idea.protobuf.ByteString data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ForegroundProcess parseFrom(byte[] data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ForegroundProcess parseFrom(
        byte[] data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The InputStream overloads go through GeneratedMessageV3.parseWithIOException and declare
     * IOException for failures of the stream itself.
     */
    public static ForegroundProcess parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ForegroundProcess parseFrom(
        java.io.InputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length first, then exactly that many bytes as one message, so several
     * messages can be read in turn from one stream.
     */
    public static ForegroundProcess parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static ForegroundProcess parseDelimitedFrom(
        java.io.InputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads from a CodedInputStream the caller already holds, starting at its current position.
     */
    public static ForegroundProcess parseFrom(
        com.android.tools.idea.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ForegroundProcess parseFrom(
        com.android.tools.idea.protobuf.CodedInputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Instance form of newBuilder, so code holding any message of this type can get an empty
     * builder for it.
     */
    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Calling toBuilder on DEFAULT_INSTANCE takes its first branch, so the result is a plain
      // empty Builder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ForegroundProcess prototype) {
      // Starts from an empty builder and merges the prototype. mergeFrom skips only empty fields,
      // which are already empty in the builder, so the result matches the prototype field for
      // field.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to merge, so mergeFrom is skipped for it. Any other
      // message is copied into the new builder through mergeFrom.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // Creates a Builder tied to a parent builder, for when this message is edited as part of an
      // enclosing message.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * <pre>
     * An object storing information of the current foreground process.
     * </pre>
     *
     * Protobuf type {@code wellenex.ForegroundProcess}
     */
    public static final class Builder extends
        com.android.tools.idea.protobuf.GeneratedMessageV3.Builder<Builder> implements
        ForegroundProcessOrBuilder {
      /**
       * The Builder holds the same two fields as the message, in the same String-or-ByteString
       * form but mutable. Setters, clear and merges change them and call onChanged, and
       * buildPartial copies them into a new message. This returns the same descriptor as the
       * message class.
       */
      public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return LayoutInspector.internal_static_wellenex_ForegroundProcess_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return LayoutInspector.internal_static_wellenex_ForegroundProcess_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ForegroundProcess.class, Builder.class);
      }

      // Construct using ForegroundProcess.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.android.tools.idea.protobuf.GeneratedMessageV3
                .alwaysUseFieldBuilders) {
        }
      }
      @Override
      public Builder clear() {
        // After the superclass reset, puts both fields back to empty strings, matching a fresh
        // Builder.
        super.clear();
        pid_ = "";

        processName_ = "";

        return this;
      }

      @Override
      public com.android.tools.idea.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        // Same descriptor as the message class, so reflective code treats builder and message as
        // one type.
        return LayoutInspector.internal_static_wellenex_ForegroundProcess_descriptor;
      }

      @Override
      public ForegroundProcess getDefaultInstanceForType() {
        // Returns the message's shared DEFAULT_INSTANCE.
        return ForegroundProcess.getDefaultInstance();
      }

      @Override
      public ForegroundProcess build() {
        // ForegroundProcess.isInitialized always returns true, so this check never throws here and
        // build gives the same result as buildPartial.
        ForegroundProcess result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public ForegroundProcess buildPartial() {
        // Copies references, not text. The new message shares the builder's String or ByteString
        // objects, which are immutable, and setters only replace the builder's own fields, so
        // later edits to the builder leave the message unchanged.
        ForegroundProcess result = new ForegroundProcess(this);
        result.pid_ = pid_;
        result.processName_ = processName_;
        // onBuilt is the superclass hook run after a message has been produced from this builder.
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        // This and the overrides that follow only call the superclass. They narrow the return type
        // to this Builder so chained calls stay typed without casts.
        return super.clone();
      }
      @Override
      public Builder setField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          com.android.tools.idea.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(com.android.tools.idea.protobuf.Message other) {
        // A ForegroundProcess goes to the typed merge below; any other Message is merged by the
        // superclass.
        if (other instanceof ForegroundProcess) {
          return mergeFrom((ForegroundProcess)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(ForegroundProcess other) {
        // Merging the default instance changes nothing. That case is caught by a reference check
        // before any field is read.
        if (other == ForegroundProcess.getDefaultInstance()) return this;
        // A field is overwritten only when the other message holds a non-empty value. Example:
        // builder pid "7", other pid "" and name "app": pid stays "7" and the process name becomes
        // "app".
        if (!other.getPid().isEmpty()) {
          // Copies other.pid_ in whatever form it holds, String or ByteString, without converting
          // it.
          pid_ = other.pid_;
          onChanged();
        }
        if (!other.getProcessName().isEmpty()) {
          processName_ = other.processName_;
          onChanged();
        }
        // Unknown fields are merged rather than replaced, so those from both sides are kept.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // No field here is required, so a builder is always complete.
        return true;
      }

      @Override
      public Builder mergeFrom(
          com.android.tools.idea.protobuf.CodedInputStream input,
          com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Parses into a separate message first and then merges it, so builder fields stay as they
        // are unless the input sets them.
        ForegroundProcess parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.android.tools.idea.protobuf.InvalidProtocolBufferException e) {
          // On a parse error, the fields read before the failure come from the exception. The
          // finally block merges them before the error propagates, so the builder keeps the
          // partial data.
          parsedMessage = (ForegroundProcess) e.getUnfinishedMessage();
          // unwrapIOException rethrows the underlying IOException when the failure came from the
          // stream rather than from malformed bytes.
          throw e.unwrapIOException();
        } finally {
          // parsedMessage is null when no message, partial or full, was obtained, and then nothing
          // is merged.
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Starts as the empty string, the proto3 default, and like the message field may later hold
       * a ByteString.
       */
      private Object pid_ = "";
      /**
       * <pre>
       * The process ID
       * </pre>
       *
       * <code>string pid = 1;</code>
       */
      public String getPid() {
        // Same decode-and-cache as the message's getPid, with the two branches in the opposite
        // order.
        Object ref = pid_;
        if (!(ref instanceof String)) {
          com.android.tools.idea.protobuf.ByteString bs =
              (com.android.tools.idea.protobuf.ByteString) ref;
          String s = bs.toStringUtf8();
          pid_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <pre>
       * The process ID
       * </pre>
       *
       * <code>string pid = 1;</code>
       */
      public com.android.tools.idea.protobuf.ByteString
          getPidBytes() {
        // Encodes and caches like the message's getPidBytes; a later getPid decodes back to a
        // String.
        Object ref = pid_;
        if (ref instanceof String) {
          com.android.tools.idea.protobuf.ByteString b =
              com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
                  (String) ref);
          pid_ = b;
          return b;
        } else {
          return (com.android.tools.idea.protobuf.ByteString) ref;
        }
      }
      /**
       * <pre>
       * The process ID
       * </pre>
       *
       * <code>string pid = 1;</code>
       */
      public Builder setPid(
          String value) {
        // Null is rejected with NullPointerException; clearPid returns the field to its default.
        if (value == null) {
    throw new NullPointerException();
  }

        // Stored as given; encoding to bytes happens later in getPidBytes or when a built message
        // is serialized.
        pid_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * The process ID
       * </pre>
       *
       * <code>string pid = 1;</code>
       */
      public Builder clearPid() {

        // Takes the default instance's value, the empty string, so the field is left out when the
        // message is written.
        pid_ = getDefaultInstance().getPid();
        onChanged();
        return this;
      }
      /**
       * <pre>
       * The process ID
       * </pre>
       *
       * <code>string pid = 1;</code>
       */
      public Builder setPidBytes(
          com.android.tools.idea.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // checkByteStringIsUtf8 refuses bytes that are not valid UTF-8, so pid_ holds only bytes that
  // getPid can decode. It runs after the null test because it needs a value.
  checkByteStringIsUtf8(value);

        // Stored as bytes; getPid decodes them on first read.
        pid_ = value;
        onChanged();
        return this;
      }

      /**
       * Counterpart of pid_ for the process name, with the same empty default.
       */
      private Object processName_ = "";
      /**
       * <pre>
       * The process name
       * </pre>
       *
       * <code>string process_name = 2;</code>
       */
      public String getProcessName() {
        // Same decode-and-cache as the builder's getPid.
        Object ref = processName_;
        if (!(ref instanceof String)) {
          com.android.tools.idea.protobuf.ByteString bs =
              (com.android.tools.idea.protobuf.ByteString) ref;
          String s = bs.toStringUtf8();
          processName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <pre>
       * The process name
       * </pre>
       *
       * <code>string process_name = 2;</code>
       */
      public com.android.tools.idea.protobuf.ByteString
          getProcessNameBytes() {
        // Same encode-and-cache as the builder's getPidBytes.
        Object ref = processName_;
        if (ref instanceof String) {
          com.android.tools.idea.protobuf.ByteString b =
              com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
                  (String) ref);
          processName_ = b;
          return b;
        } else {
          return (com.android.tools.idea.protobuf.ByteString) ref;
        }
      }
      /**
       * <pre>
       * The process name
       * </pre>
       *
       * <code>string process_name = 2;</code>
       */
      public Builder setProcessName(
          String value) {
        // Null is rejected as in setPid.
        if (value == null) {
    throw new NullPointerException();
  }

        processName_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * The process name
       * </pre>
       *
       * <code>string process_name = 2;</code>
       */
      public Builder clearProcessName() {

        // Resets to the default instance's empty process name.
        processName_ = getDefaultInstance().getProcessName();
        onChanged();
        return this;
      }
      /**
       * <pre>
       * The process name
       * </pre>
       *
       * <code>string process_name = 2;</code>
       */
      public Builder setProcessNameBytes(
          com.android.tools.idea.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // Same UTF-8 check as setPidBytes.
  checkByteStringIsUtf8(value);

        processName_ = value;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final com.android.tools.idea.protobuf.UnknownFieldSet unknownFields) {
        // Final overrides that only call the superclass, narrowing the return type to this
        // Builder.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final com.android.tools.idea.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }

    }

    /**
     * Shared empty message returned by getDefaultInstance. newBuilder, toBuilder and mergeFrom
     * compare against it by reference.
     */
    private static final ForegroundProcess DEFAULT_INSTANCE;
    static {
      // Created with the no-argument constructor, so both fields are empty strings.
      DEFAULT_INSTANCE = new ForegroundProcess();
    }

    public static ForegroundProcess getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Single parser for this type, used by every parseFrom overload and by Builder.mergeFrom.
     */
    private static final com.android.tools.idea.protobuf.Parser<ForegroundProcess>
        PARSER = new com.android.tools.idea.protobuf.AbstractParser<ForegroundProcess>() {
      @Override
      public ForegroundProcess parsePartialFrom(
          com.android.tools.idea.protobuf.CodedInputStream input,
          com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
        // Each parse creates a new message with the stream constructor, which may throw with a
        // partial message attached.
        return new ForegroundProcess(input, extensionRegistry);
      }
    };

    public static com.android.tools.idea.protobuf.Parser<ForegroundProcess> parser() {
      // Exposes the same PARSER for callers that parse generically.
      return PARSER;
    }

    @Override
    public com.android.tools.idea.protobuf.Parser<ForegroundProcess> getParserForType() {
      return PARSER;
    }

    @Override
    public ForegroundProcess getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view shared by TrackingForegroundProcessSupported and its Builder. Each enum field
   * has an int getter that returns the raw wire number and an enum getter that maps unlisted
   * numbers to UNRECOGNIZED.
   */
  public interface TrackingForegroundProcessSupportedOrBuilder extends
      com.android.tools.idea.protobuf.MessageOrBuilder {

    /**
     * <code>.wellenex.TrackingForegroundProcessSupported.SupportType support_type = 1;</code>
     */
    int getSupportTypeValue();
    /**
     * <code>.wellenex.TrackingForegroundProcessSupported.SupportType support_type = 1;</code>
     */
    TrackingForegroundProcessSupported.SupportType getSupportType();

    /**
     * <code>.wellenex.TrackingForegroundProcessSupported.ReasonNotSupported reason_not_supported = 2;</code>
     */
    int getReasonNotSupportedValue();
    /**
     * <code>.wellenex.TrackingForegroundProcessSupported.ReasonNotSupported reason_not_supported = 2;</code>
     */
    TrackingForegroundProcessSupported.ReasonNotSupported getReasonNotSupported();
  }
  /**
   * <pre>
   * An object that provides information about whether tracking the current foreground activity is supported.
   * </pre>
   *
   * Protobuf type {@code wellenex.TrackingForegroundProcessSupported}
   */
  public  static final class TrackingForegroundProcessSupported extends
      com.android.tools.idea.protobuf.GeneratedMessageV3 implements
      TrackingForegroundProcessSupportedOrBuilder {
    /**
     * TrackingForegroundProcessSupported carries two enum fields, support type and reason not
     * supported, stored internally as raw ints. Its structure follows ForegroundProcess: a stream
     * constructor, memoized size and hash, a Builder, DEFAULT_INSTANCE and PARSER.
     */
    private static final long serialVersionUID = 0L;
    // Use TrackingForegroundProcessSupported.newBuilder() to construct.
    private TrackingForegroundProcessSupported(com.android.tools.idea.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // Used by Builder.buildPartial, which then copies both ints into the new message.
      super(builder);
    }
    private TrackingForegroundProcessSupported() {
      // Zero is the first constant of each enum (UNKNOWN and UNKNOWN_REASON) and the proto3
      // default.
      supportType_ = 0;
      reasonNotSupported_ = 0;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new TrackingForegroundProcessSupported();
    }

    @Override
    public final com.android.tools.idea.protobuf.UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    private TrackingForegroundProcessSupported(
        com.android.tools.idea.protobuf.CodedInputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      // Both fields start at 0 before any tag is read.
      this();
      // As in ForegroundProcess, a null registry fails before any input is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      com.android.tools.idea.protobuf.UnknownFieldSet.Builder unknownFields =
          com.android.tools.idea.protobuf.UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of input, which ends the loop normally.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 8 is field 1 with wire type 0 (varint): (1 << 3) | 0 = 8.
            case 8: {
              // The raw number is stored without being checked against SupportType. An unlisted
              // value such as 7 is kept, so getSupportTypeValue returns 7 while getSupportType
              // reports UNRECOGNIZED.
              int rawValue = input.readEnum();

              supportType_ = rawValue;
              break;
            }
            // Tag 16 is field 2 as a varint: (2 << 3) | 0 = 16. The raw number is kept in the same
            // way.
            case 16: {
              int rawValue = input.readEnum();

              reasonNotSupported_ = rawValue;
              break;
            }
            default: {
              // Unrecognised tags are kept in unknownFields; a false result ends the message.
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (com.android.tools.idea.protobuf.InvalidProtocolBufferException e) {
        // Carries the partly read message to the caller with the exception.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        throw new com.android.tools.idea.protobuf.InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Runs even on failure, so a partial message also has its unknown fields.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Message type 1 of the file descriptor, set in the static block.
      return LayoutInspector.internal_static_wellenex_TrackingForegroundProcessSupported_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the "SupportType" and "ReasonNotSupported" accessor names to this class and its
      // Builder on first use.
      return LayoutInspector.internal_static_wellenex_TrackingForegroundProcessSupported_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              TrackingForegroundProcessSupported.class, Builder.class);
    }

    /**
     * Protobuf enum {@code wellenex.TrackingForegroundProcessSupported.SupportType}
     */
    public enum SupportType
        implements com.android.tools.idea.protobuf.ProtocolMessageEnum {
      /**
       * <code>UNKNOWN = 0;</code>
       */
      UNKNOWN(0),
      /**
       * <code>SUPPORTED = 1;</code>
       */
      SUPPORTED(1),
      /**
       * <code>NOT_SUPPORTED = 2;</code>
       */
      NOT_SUPPORTED(2),
      /**
       * Stands for any number not listed above. getNumber throws for it, and forNumber never
       * returns it.
       */
      UNRECOGNIZED(-1),
      ;

      /**
       * <code>UNKNOWN = 0;</code>
       */
      public static final int UNKNOWN_VALUE = 0;
      /**
       * <code>SUPPORTED = 1;</code>
       */
      public static final int SUPPORTED_VALUE = 1;
      /**
       * <code>NOT_SUPPORTED = 2;</code>
       */
      public static final int NOT_SUPPORTED_VALUE = 2;


      /**
       * Throws for UNRECOGNIZED because -1 is not a real wire value; the listed constants return
       * the number in their declaration.
       */
      public final int getNumber() {
        if (this == UNRECOGNIZED) {
          throw new IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static SupportType valueOf(int value) {
        // Older name for forNumber and returns the same result, including null for unlisted
        // numbers.
        return forNumber(value);
      }

      /**
       * Maps a wire number to its constant, or to null when the number is not listed.
       * getSupportType turns that null into UNRECOGNIZED.
       */
      public static SupportType forNumber(int value) {
        switch (value) {
          case 0: return UNKNOWN;
          case 1: return SUPPORTED;
          case 2: return NOT_SUPPORTED;
          default: return null;
        }
      }

      public static com.android.tools.idea.protobuf.Internal.EnumLiteMap<SupportType>
          internalGetValueMap() {
        // Exposes internalValueMap, which looks numbers up through forNumber.
        return internalValueMap;
      }
      private static final com.android.tools.idea.protobuf.Internal.EnumLiteMap<
          SupportType> internalValueMap =
            new com.android.tools.idea.protobuf.Internal.EnumLiteMap<SupportType>() {
              @Override
              public SupportType findValueByNumber(int number) {
                return SupportType.forNumber(number);
              }
            };

      public final com.android.tools.idea.protobuf.Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        // UNRECOGNIZED has no descriptor entry, so asking for one throws instead of returning an
        // unrelated value.
        if (this == UNRECOGNIZED) {
          throw new IllegalStateException(
              "Can't get the descriptor of an unrecognized enum value.");
        }
        // Uses the ordinal as the descriptor index, which relies on the constants being declared
        // in the same order as the descriptor's values. UNRECOGNIZED is declared last and is
        // excluded above.
        return getDescriptor().getValues().get(ordinal());
      }
      public final com.android.tools.idea.protobuf.Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final com.android.tools.idea.protobuf.Descriptors.EnumDescriptor
          getDescriptor() {
        // SupportType is taken to be the message's first enum type (index 0); ReasonNotSupported
        // uses index 1.
        return TrackingForegroundProcessSupported.getDescriptor().getEnumTypes().get(0);
      }

      /**
       * Copy of values() kept once, so valueOf(descriptor) does not allocate a new array on each
       * call.
       */
      private static final SupportType[] VALUES = values();

      public static SupportType valueOf(
          com.android.tools.idea.protobuf.Descriptors.EnumValueDescriptor desc) {
        // Rejects a value descriptor that belongs to another enum, compared by reference.
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        // Index -1 marks a descriptor for a number this enum does not list, which maps to
        // UNRECOGNIZED.
        if (desc.getIndex() == -1) {
          return UNRECOGNIZED;
        }
        // Otherwise the descriptor index equals the ordinal, the same assumption
        // getValueDescriptor makes.
        return VALUES[desc.getIndex()];
      }

      /**
       * Wire number of the constant; -1 for UNRECOGNIZED.
       */
      private final int value;

      private SupportType(int value) {
        this.value = value;
      }

    }

    /**
     * Protobuf enum {@code wellenex.TrackingForegroundProcessSupported.ReasonNotSupported}
     */
    public enum ReasonNotSupported
        implements com.android.tools.idea.protobuf.ProtocolMessageEnum {
      /**
       * <code>UNKNOWN_REASON = 0;</code>
       */
      UNKNOWN_REASON(0),
      /**
       * <code>DUMPSYS_NOT_FOUND = 1;</code>
       */
      DUMPSYS_NOT_FOUND(1),
      /**
       * <code>GREP_NOT_FOUND = 2;</code>
       */
      GREP_NOT_FOUND(2),
      /**
       * <pre>
       * The foreground activity cannot be found, and there is
       * no sleeping activity in the activity stack.
       * </pre>
       *
       * <code>DUMPSYS_NO_TOP_ACTIVITY_NO_SLEEPING_ACTIVITIES = 3;</code>
       */
      DUMPSYS_NO_TOP_ACTIVITY_NO_SLEEPING_ACTIVITIES(3),
      /**
       * <pre>
       * The foreground activity does not exist. But there exists an
       * awake activity.
       * </pre>
       *
       * <code>DUMPSYS_NO_TOP_ACTIVITY_BUT_HAS_AWAKE_ACTIVITIES = 4;</code>
       */
      DUMPSYS_NO_TOP_ACTIVITY_BUT_HAS_AWAKE_ACTIVITIES(4),
      /**
       * As in SupportType, this stands for any number outside 0 to 4.
       */
      UNRECOGNIZED(-1),
      ;

      /**
       * <code>UNKNOWN_REASON = 0;</code>
       */
      public static final int UNKNOWN_REASON_VALUE = 0;
      /**
       * <code>DUMPSYS_NOT_FOUND = 1;</code>
       */
      public static final int DUMPSYS_NOT_FOUND_VALUE = 1;
      /**
       * <code>GREP_NOT_FOUND = 2;</code>
       */
      public static final int GREP_NOT_FOUND_VALUE = 2;
      /**
       * <pre>
       * The foreground activity cannot be found, and there is
       * no sleeping activity in the activity stack.
       * </pre>
       *
       * <code>DUMPSYS_NO_TOP_ACTIVITY_NO_SLEEPING_ACTIVITIES = 3;</code>
       */
      public static final int DUMPSYS_NO_TOP_ACTIVITY_NO_SLEEPING_ACTIVITIES_VALUE = 3;
      /**
       * <pre>
       * The foreground activity does not exist. But there exists an
       * awake activity.
       * </pre>
       *
       * <code>DUMPSYS_NO_TOP_ACTIVITY_BUT_HAS_AWAKE_ACTIVITIES = 4;</code>
       */
      public static final int DUMPSYS_NO_TOP_ACTIVITY_BUT_HAS_AWAKE_ACTIVITIES_VALUE = 4;


      /**
       * Throws for UNRECOGNIZED; every other constant returns its declared number.
       */
      public final int getNumber() {
        if (this == UNRECOGNIZED) {
          throw new IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static ReasonNotSupported valueOf(int value) {
        return forNumber(value);
      }

      /**
       * Numbers 0 to 4 map to the five listed reasons; any other number gives null.
       */
      public static ReasonNotSupported forNumber(int value) {
        switch (value) {
          case 0: return UNKNOWN_REASON;
          case 1: return DUMPSYS_NOT_FOUND;
          case 2: return GREP_NOT_FOUND;
          case 3: return DUMPSYS_NO_TOP_ACTIVITY_NO_SLEEPING_ACTIVITIES;
          case 4: return DUMPSYS_NO_TOP_ACTIVITY_BUT_HAS_AWAKE_ACTIVITIES;
          default: return null;
        }
      }

      public static com.android.tools.idea.protobuf.Internal.EnumLiteMap<ReasonNotSupported>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final com.android.tools.idea.protobuf.Internal.EnumLiteMap<
          ReasonNotSupported> internalValueMap =
            new com.android.tools.idea.protobuf.Internal.EnumLiteMap<ReasonNotSupported>() {
              @Override
              public ReasonNotSupported findValueByNumber(int number) {
                return ReasonNotSupported.forNumber(number);
              }
            };

      public final com.android.tools.idea.protobuf.Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        if (this == UNRECOGNIZED) {
          throw new IllegalStateException(
              "Can't get the descriptor of an unrecognized enum value.");
        }
        // Relies on declaration order matching the descriptor's value order, as in SupportType.
        return getDescriptor().getValues().get(ordinal());
      }
      public final com.android.tools.idea.protobuf.Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final com.android.tools.idea.protobuf.Descriptors.EnumDescriptor
          getDescriptor() {
        // ReasonNotSupported is taken to be the message's second enum type (index 1).
        return TrackingForegroundProcessSupported.getDescriptor().getEnumTypes().get(1);
      }

      private static final ReasonNotSupported[] VALUES = values();

      public static ReasonNotSupported valueOf(
          com.android.tools.idea.protobuf.Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        // A descriptor index of -1 maps to UNRECOGNIZED; otherwise the index is used as the
        // ordinal.
        if (desc.getIndex() == -1) {
          return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
      }

      private final int value;

      private ReasonNotSupported(int value) {
        this.value = value;
      }

    }

    public static final int SUPPORT_TYPE_FIELD_NUMBER = 1;
    /**
     * Raw wire number of the support type rather than the enum, so unlisted numbers survive a
     * parse and re-serialize unchanged.
     */
    private int supportType_;
    /**
     * <code>.wellenex.TrackingForegroundProcessSupported.SupportType support_type = 1;</code>
     */
    @Override public int getSupportTypeValue() {
      // Returns the raw number even when no constant matches it.
      return supportType_;
    }
    /**
     * <code>.wellenex.TrackingForegroundProcessSupported.SupportType support_type = 1;</code>
     */
    @Override public SupportType getSupportType() {
      // valueOf(int) behaves as forNumber. A null for an unlisted number becomes UNRECOGNIZED, so
      // callers never receive null.
      SupportType result = SupportType.valueOf(supportType_);
      return result == null ? SupportType.UNRECOGNIZED : result;
    }

    public static final int REASON_NOT_SUPPORTED_FIELD_NUMBER = 2;
    /**
     * Raw wire number of the reason, kept like supportType_.
     */
    private int reasonNotSupported_;
    /**
     * <code>.wellenex.TrackingForegroundProcessSupported.ReasonNotSupported reason_not_supported = 2;</code>
     */
    @Override public int getReasonNotSupportedValue() {
      return reasonNotSupported_;
    }
    /**
     * <code>.wellenex.TrackingForegroundProcessSupported.ReasonNotSupported reason_not_supported = 2;</code>
     */
    @Override public ReasonNotSupported getReasonNotSupported() {
      // Same mapping as getSupportType: an unlisted number gives UNRECOGNIZED, never null.
      ReasonNotSupported result = ReasonNotSupported.valueOf(reasonNotSupported_);
      return result == null ? ReasonNotSupported.UNRECOGNIZED : result;
    }

    /**
     * Same cache as in ForegroundProcess; the method below has nothing to check, so it records
     * true.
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
    public void writeTo(com.android.tools.idea.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Zero is the default and is not written. Example: supportType_ 2 and reasonNotSupported_ 0
      // write tag byte 8 and value byte 2, two bytes in all, and nothing for field 2.
      if (supportType_ != SupportType.UNKNOWN.getNumber()) {
        // Writes the raw number, so an unlisted value such as 7 goes back out as 7.
        output.writeEnum(1, supportType_);
      }
      if (reasonNotSupported_ != ReasonNotSupported.UNKNOWN_REASON.getNumber()) {
        output.writeEnum(2, reasonNotSupported_);
      }
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Follows writeTo. For the example above, computeEnumSize(1, 2) is 2 and the zero reason
      // adds nothing.
      if (supportType_ != SupportType.UNKNOWN.getNumber()) {
        size += com.android.tools.idea.protobuf.CodedOutputStream
          .computeEnumSize(1, supportType_);
      }
      if (reasonNotSupported_ != ReasonNotSupported.UNKNOWN_REASON.getNumber()) {
        size += com.android.tools.idea.protobuf.CodedOutputStream
          .computeEnumSize(2, reasonNotSupported_);
      }
      // Unknown fields are counted, so the total matches what writeTo emits.
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof TrackingForegroundProcessSupported)) {
        return super.equals(obj);
      }
      TrackingForegroundProcessSupported other = (TrackingForegroundProcessSupported) obj;

      // Compares raw numbers, so two messages whose support types both read as UNRECOGNIZED but
      // hold different numbers, say 7 and 9, are not equal.
      if (supportType_ != other.supportType_) return false;
      if (reasonNotSupported_ != other.reasonNotSupported_) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Zero means not yet computed, as in ForegroundProcess.hashCode.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // Hashes the raw numbers that equals compares, so equal messages get equal hashes.
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + SUPPORT_TYPE_FIELD_NUMBER;
      hash = (53 * hash) + supportType_;
      hash = (37 * hash) + REASON_NOT_SUPPORTED_FIELD_NUMBER;
      hash = (53 * hash) + reasonNotSupported_;
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Parse overloads mirror ForegroundProcess's and all go through this type's PARSER.
     */
    public static TrackingForegroundProcessSupported parseFrom(
        java.nio.ByteBuffer data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TrackingForegroundProcessSupported parseFrom(
        java.nio.ByteBuffer data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TrackingForegroundProcessSupported parseFrom(
        com.android.tools.idea.protobuf.ByteString data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TrackingForegroundProcessSupported parseFrom(
        com.android.tools.idea.protobuf.ByteString data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TrackingForegroundProcessSupported parseFrom(byte[] data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TrackingForegroundProcessSupported parseFrom(
        byte[] data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TrackingForegroundProcessSupported parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static TrackingForegroundProcessSupported parseFrom(
        java.io.InputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix, then one message of that length.
     */
    public static TrackingForegroundProcessSupported parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static TrackingForegroundProcessSupported parseDelimitedFrom(
        java.io.InputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static TrackingForegroundProcessSupported parseFrom(
        com.android.tools.idea.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static TrackingForegroundProcessSupported parseFrom(
        com.android.tools.idea.protobuf.CodedInputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // toBuilder on DEFAULT_INSTANCE returns a plain empty Builder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(TrackingForegroundProcessSupported prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy; any other message is merged into a new builder.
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
     * <pre>
     * An object that provides information about whether tracking the current foreground activity is supported.
     * </pre>
     *
     * Protobuf type {@code wellenex.TrackingForegroundProcessSupported}
     */
    public static final class Builder extends
        com.android.tools.idea.protobuf.GeneratedMessageV3.Builder<Builder> implements
        TrackingForegroundProcessSupportedOrBuilder {
      /**
       * The Builder keeps the same two raw ints as the message; build copies them into a new
       * message.
       */
      public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return LayoutInspector.internal_static_wellenex_TrackingForegroundProcessSupported_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return LayoutInspector.internal_static_wellenex_TrackingForegroundProcessSupported_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                TrackingForegroundProcessSupported.class, Builder.class);
      }

      // Construct using TrackingForegroundProcessSupported.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.android.tools.idea.protobuf.GeneratedMessageV3
                .alwaysUseFieldBuilders) {
        }
      }
      @Override
      public Builder clear() {
        // Resets both fields to 0, the first constant of each enum, after the superclass reset.
        super.clear();
        supportType_ = 0;

        reasonNotSupported_ = 0;

        return this;
      }

      @Override
      public com.android.tools.idea.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return LayoutInspector.internal_static_wellenex_TrackingForegroundProcessSupported_descriptor;
      }

      @Override
      public TrackingForegroundProcessSupported getDefaultInstanceForType() {
        return TrackingForegroundProcessSupported.getDefaultInstance();
      }

      @Override
      public TrackingForegroundProcessSupported build() {
        // isInitialized on the message always returns true, so this never throws.
        TrackingForegroundProcessSupported result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public TrackingForegroundProcessSupported buildPartial() {
        // Copies the two raw ints, including unlisted numbers, into the new message.
        TrackingForegroundProcessSupported result = new TrackingForegroundProcessSupported(this);
        result.supportType_ = supportType_;
        result.reasonNotSupported_ = reasonNotSupported_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          com.android.tools.idea.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          com.android.tools.idea.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(com.android.tools.idea.protobuf.Message other) {
        if (other instanceof TrackingForegroundProcessSupported) {
          return mergeFrom((TrackingForegroundProcessSupported)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(TrackingForegroundProcessSupported other) {
        // Merging the default instance changes nothing and is caught by a reference check.
        if (other == TrackingForegroundProcessSupported.getDefaultInstance()) return this;
        // Only non-zero numbers overwrite, and they go through the raw setters, so unlisted
        // numbers are copied too. Example: builder supportType 1, other supportType 0 and reason
        // 2: supportType stays 1 and the reason becomes 2.
        if (other.supportType_ != 0) {
          setSupportTypeValue(other.getSupportTypeValue());
        }
        if (other.reasonNotSupported_ != 0) {
          setReasonNotSupportedValue(other.getReasonNotSupportedValue());
        }
        // Unknown fields from both sides are kept.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // No field here is required, so a builder is always complete.
        return true;
      }

      @Override
      public Builder mergeFrom(
          com.android.tools.idea.protobuf.CodedInputStream input,
          com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        TrackingForegroundProcessSupported parsedMessage = null;
        try {
          // Parses into a separate message and then merges it, so fields absent from the input
          // keep their builder values.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.android.tools.idea.protobuf.InvalidProtocolBufferException e) {
          // On failure, the fields parsed so far come from the exception and are merged in the
          // finally block before the error is rethrown.
          parsedMessage = (TrackingForegroundProcessSupported) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          // Nothing is merged when no message, partial or full, was obtained.
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Raw number as in the message, starting at 0.
       */
      private int supportType_ = 0;
      /**
       * <code>.wellenex.TrackingForegroundProcessSupported.SupportType support_type = 1;</code>
       */
      public int getSupportTypeValue() {
        return supportType_;
      }
      /**
       * <code>.wellenex.TrackingForegroundProcessSupported.SupportType support_type = 1;</code>
       */
      public Builder setSupportTypeValue(int value) {
        // Accepts any int without a range check. An unlisted number is stored and read back as
        // UNRECOGNIZED by getSupportType.
        supportType_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.wellenex.TrackingForegroundProcessSupported.SupportType support_type = 1;</code>
       */
      public SupportType getSupportType() {
        // An unlisted raw number gives UNRECOGNIZED, never null.
        SupportType result = SupportType.valueOf(supportType_);
        return result == null ? SupportType.UNRECOGNIZED : result;
      }
      /**
       * <code>.wellenex.TrackingForegroundProcessSupported.SupportType support_type = 1;</code>
       */
      public Builder setSupportType(SupportType value) {
        // Null is rejected; clearSupportType returns the field to 0.
        if (value == null) {
          throw new NullPointerException();
        }

        // getNumber throws IllegalArgumentException for UNRECOGNIZED, so that constant cannot be
        // set here. setSupportTypeValue stores an unlisted number instead.
        supportType_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.wellenex.TrackingForegroundProcessSupported.SupportType support_type = 1;</code>
       */
      public Builder clearSupportType() {

        // 0 is UNKNOWN, the default, which writeTo leaves out.
        supportType_ = 0;
        onChanged();
        return this;
      }

      private int reasonNotSupported_ = 0;
      /**
       * <code>.wellenex.TrackingForegroundProcessSupported.ReasonNotSupported reason_not_supported = 2;</code>
       */
      public int getReasonNotSupportedValue() {
        return reasonNotSupported_;
      }
      /**
       * <code>.wellenex.TrackingForegroundProcessSupported.ReasonNotSupported reason_not_supported = 2;</code>
       */
      public Builder setReasonNotSupportedValue(int value) {
        // Accepts any int, as setSupportTypeValue does.
        reasonNotSupported_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.wellenex.TrackingForegroundProcessSupported.ReasonNotSupported reason_not_supported = 2;</code>
       */
      public ReasonNotSupported getReasonNotSupported() {
        // An unlisted raw number gives UNRECOGNIZED, never null.
        ReasonNotSupported result = ReasonNotSupported.valueOf(reasonNotSupported_);
        return result == null ? ReasonNotSupported.UNRECOGNIZED : result;
      }
      /**
       * <code>.wellenex.TrackingForegroundProcessSupported.ReasonNotSupported reason_not_supported = 2;</code>
       */
      public Builder setReasonNotSupported(ReasonNotSupported value) {
        if (value == null) {
          throw new NullPointerException();
        }

        // Passing UNRECOGNIZED throws here, as in setSupportType.
        reasonNotSupported_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.wellenex.TrackingForegroundProcessSupported.ReasonNotSupported reason_not_supported = 2;</code>
       */
      public Builder clearReasonNotSupported() {

        // 0 is UNKNOWN_REASON, the default, which writeTo leaves out.
        reasonNotSupported_ = 0;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final com.android.tools.idea.protobuf.UnknownFieldSet unknownFields) {
        // Final overrides that only call the superclass, narrowing the return type to this
        // Builder.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final com.android.tools.idea.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }

    }

    /**
     * Shared message with both fields at 0, used as the reference for default checks in
     * newBuilder, toBuilder and mergeFrom.
     */
    private static final TrackingForegroundProcessSupported DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new TrackingForegroundProcessSupported();
    }

    public static TrackingForegroundProcessSupported getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Single parser for this type; parsePartialFrom builds each message with the stream
     * constructor.
     */
    private static final com.android.tools.idea.protobuf.Parser<TrackingForegroundProcessSupported>
        PARSER = new com.android.tools.idea.protobuf.AbstractParser<TrackingForegroundProcessSupported>() {
      @Override
      public TrackingForegroundProcessSupported parsePartialFrom(
          com.android.tools.idea.protobuf.CodedInputStream input,
          com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
        return new TrackingForegroundProcessSupported(input, extensionRegistry);
      }
    };

    public static com.android.tools.idea.protobuf.Parser<TrackingForegroundProcessSupported> parser() {
      return PARSER;
    }

    @Override
    public com.android.tools.idea.protobuf.Parser<TrackingForegroundProcessSupported> getParserForType() {
      return PARSER;
    }

    @Override
    public TrackingForegroundProcessSupported getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Descriptor and accessor table for each message type. The static block below sets each one
   * once, and the nested classes' getDescriptor and internalGetFieldAccessorTable read them.
   */
  private static final com.android.tools.idea.protobuf.Descriptors.Descriptor
    internal_static_wellenex_ForegroundProcess_descriptor;
  private static final 
    com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_wellenex_ForegroundProcess_fieldAccessorTable;
  private static final com.android.tools.idea.protobuf.Descriptors.Descriptor
    internal_static_wellenex_TrackingForegroundProcessSupported_descriptor;
  private static final 
    com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_wellenex_TrackingForegroundProcessSupported_fieldAccessorTable;

  /**
   * File-level descriptor holding both message types. The static block assigns it when the class
   * is initialised, so outside callers see it set.
   */
  public static com.android.tools.idea.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final, but only the static block below assigns it.
   */
  private static  com.android.tools.idea.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The schema in serialized descriptor form, split into concatenated string literals. The
    // indexes and accessor names used below must match the order of the types and fields it
    // declares.
    String[] descriptorData = {
      "\n\026layout_inspector.proto\022\020layout_inspecto" +
      "r\"6\n\021ForegroundProcess\022\013\n\003pid\030\001 \001(\t\022\024\n\014p" +
      "rocess_name\030\002 \001(\t\"\341\003\n\"TrackingForeground" +
      "ProcessSupported\022V\n\014support_type\030\001 \001(\0162@" +
      ".wellenex.TrackingForegroundProc" +
      "essSupported.SupportType\022e\n\024reason_not_s" +
      "upported\030\002 \001(\0162G.wellenex.Tracki" +
      "ngForegroundProcessSupported.ReasonNotSu" +
      "pported\"<\n\013SupportType\022\013\n\007UNKNOWN\020\000\022\r\n\t" +
      "SUPPORTED\020\001\022\021\n\rNOT_SUPPORTED\020\002\"\275\001\n\022Reas" +
      "onNotSupported\022\022\n\016UNKNOWN_REASON\020\000\022\025\n\021DU" +
      "MPSYS_NOT_FOUND\020\001\022\022\n\016GREP_NOT_FOUND\020\002\0222" +
      "\n.DUMPSYS_NO_TOP_ACTIVITY_NO_SLEEPING_AC" +
      "TIVITIES\020\003\0224\n0DUMPSYS_NO_TOP_ACTIVITY_BU" +
      "T_HAS_AWAKE_ACTIVITIES\020\004b\006proto3"
    };
    // Builds the file descriptor from that data with an empty dependency array, so the schema
    // depends on no other descriptor.
    descriptor = com.android.tools.idea.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.android.tools.idea.protobuf.Descriptors.FileDescriptor[] {
        });
    // Message type 0 is taken as ForegroundProcess; its getDescriptor methods read this field.
    internal_static_wellenex_ForegroundProcess_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // "Pid" and "ProcessName" are the names the table uses to find accessors such as getPid and
    // setPid on the message and its Builder, in field-number order.
    internal_static_wellenex_ForegroundProcess_fieldAccessorTable = new
      com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_wellenex_ForegroundProcess_descriptor,
        new String[] { "Pid", "ProcessName", });
    // Message type 1 is taken as TrackingForegroundProcessSupported; its enum descriptors are
    // looked up from it by index.
    internal_static_wellenex_TrackingForegroundProcessSupported_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // "SupportType" and "ReasonNotSupported" locate the accessors for fields 1 and 2 in the same
    // way.
    internal_static_wellenex_TrackingForegroundProcessSupported_fieldAccessorTable = new
      com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_wellenex_TrackingForegroundProcessSupported_descriptor,
        new String[] { "SupportType", "ReasonNotSupported", });
  }


}
