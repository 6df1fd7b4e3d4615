/*
 * Kryo serializer for JoinLicenseCheckRequest that writes only its LicenseCheckInfo, prefixed with
 * its class, and on read wraps the decoded info in a new request. The raw overrides cast and
 * delegate.
 */
package app.messages;

import app.license.JoinLicenseCheckRequest;
import app.license.LicenseCheckInfo;

import annotation.NotNull;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class EnvelopeSerializer extends Serializer {

    public void writeEnvelope(@NotNull Kryo kryo, @NotNull Output output, @NotNull JoinLicenseCheckRequest object) {
        // The class tag lets readClassAndObject pick the serializer for the written type without
        // the reader naming it.
        kryo.writeClassAndObject(output, object.getInfo());
    }

    @NotNull
    public JoinLicenseCheckRequest readEnvelope(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<JoinLicenseCheckRequest> type) {
        // Throws ClassCastException if the tagged object is not a LicenseCheckInfo.
        LicenseCheckInfo info = (LicenseCheckInfo) kryo.readClassAndObject(input);
        return new JoinLicenseCheckRequest(info);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return readEnvelope(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        writeEnvelope(kryo, output, (JoinLicenseCheckRequest) object);
    }
}
