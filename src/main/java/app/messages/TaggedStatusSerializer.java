/*
 * Kryo serializer for LicenseCheckRequest that writes the info with its class tag, then the
 * context as an int from getValue. Reading reverses this before building the request, and the raw
 * overrides cast and delegate.
 */
package app.messages;

import app.license.LicenseCheckInfo;
import app.license.LicenseCheckRequest;

import annotation.NotNull;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import licensecheck.LicenseCheckContext;

public class TaggedStatusSerializer extends Serializer {

    public void writeTaggedStatus(@NotNull Kryo kryo, @NotNull Output output, @NotNull LicenseCheckRequest object) {
        kryo.writeClassAndObject(output, object.getInfo());
        // The context goes out as its getValue number rather than an ordinal, and
        // LicenseCheckContext.fromValue turns it back on read.
        output.writeInt(object.getContext().getValue());
    }

    @NotNull
    public LicenseCheckRequest readTaggedStatus(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<LicenseCheckRequest> type) {
        // Must be read before the int, matching the write order.
        LicenseCheckInfo info = (LicenseCheckInfo) kryo.readClassAndObject(input);
        LicenseCheckContext context = LicenseCheckContext.fromValue(input.readInt());
        return new LicenseCheckRequest(info, context);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return readTaggedStatus(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        writeTaggedStatus(kryo, output, (LicenseCheckRequest) object);
    }
}
