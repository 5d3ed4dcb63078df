package blueid.access.sdk.db.converters;

import androidx.annotation.Nullable;

import blueid.access.sdk.pb.BlueCore;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

/**
 * Converts BlueLocalTimestamp messages to and from protobuf JSON text, so one value can be stored
 * in a single string column.
 */
public abstract class BlueTimestampConverters {
    /**
     * A null input gives null. Malformed JSON throws InvalidProtocolBufferException. Parsed JSON
     * that leaves required fields unset also gives null instead of a partial message.
     */
    public static final BlueCore.BlueLocalTimestamp toBlueLocalTimestamp(@Nullable String value) throws InvalidProtocolBufferException {
        if (value != null) {
            BlueCore.BlueLocalTimestamp.Builder builder = BlueCore.BlueLocalTimestamp.newBuilder();
            JsonFormat.parser().merge(value, builder);
            if (builder.isInitialized()) {
                return builder.build();
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Null and uninitialized messages both give null, so this never prints a message that
     * toBlueLocalTimestamp would reject.
     */
    public static final String toJson(@Nullable BlueCore.BlueLocalTimestamp value) throws InvalidProtocolBufferException {
        if (value != null) {
            if (value.isInitialized()) {
                return JsonFormat.printer().print(value);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
