/*
 * Kryo serializer for LicenseCheckInfo, laid out as a type ordinal, a nullable key, a nullable CPU
 * limit and rating, then the connection limit. readResponse reads the fields in that exact order,
 * and the raw overrides cast and delegate.
 */
package app.messages;

import app.license.LicenseCheckInfo;
import app.license.LicenseType;

import annotation.NotNull;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ResponseSerializer extends Serializer {

    public void writeResponse(@NotNull Kryo kryo, @NotNull Output output, @NotNull LicenseCheckInfo object) {
        // Stores the enum's ordinal, so reordering or inserting LicenseType constants changes what
        // earlier-written data decodes to.
        output.writeInt(object.getType().ordinal());
        kryo.writeObjectOrNull(output, object.getLicenseKey(), String.class);
        kryo.writeObjectOrNull(output, object.getCpuLimit(), Integer.class);
        kryo.writeObjectOrNull(output, object.getCpuRating(), Integer.class);
        output.writeInt(object.getConnectionLimit());
    }

    @NotNull
    public LicenseCheckInfo readResponse(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<LicenseCheckInfo> type) {
        // An int outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
        LicenseType licenseType = LicenseType.values()[input.readInt()];
        String licenseKey = kryo.readObjectOrNull(input, String.class);
        Integer cpuLimit = kryo.readObjectOrNull(input, Integer.class);
        Integer cpuRating = kryo.readObjectOrNull(input, Integer.class);
        int connectionLimit = input.readInt();
        // The constructor takes connectionLimit second although it is read last, so match
        // arguments by name, not by stream position.
        return new LicenseCheckInfo(licenseType, connectionLimit, licenseKey, cpuLimit, cpuRating);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return readResponse(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        writeResponse(kryo, output, (LicenseCheckInfo) object);
    }
}
