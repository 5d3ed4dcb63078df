package blueid.access.sdk.db.converters;

import androidx.annotation.Nullable;
import androidx.room.TypeConverter;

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
    @TypeConverter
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
     * toBlueLocalTimestamp would reject. Printing a message without Any fields cannot fail, so
     * the exception the printer declares is not passed on to the insertion adapters.
     */
    @TypeConverter
    public static final String toJson(@Nullable BlueCore.BlueLocalTimestamp value) {
        if (value != null) {
            if (value.isInitialized()) {
                try {
                    return JsonFormat.printer().print(value);
                } catch (InvalidProtocolBufferException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
