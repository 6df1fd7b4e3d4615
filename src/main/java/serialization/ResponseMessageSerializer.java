/*
 * Writes a ResponseMessage as its status's int code, then its error code, then its payload with
 * the payload's class, and reads the three fields back in that order to rebuild the message.
 */
package serialization;

import response.ResponseMessage;
import response.ResponseStatus;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ResponseMessageSerializer extends Serializer {

    public void writeResponse(final Kryo kryo,
                              final Output output,
                              final ResponseMessage response) {
        output.writeInt(response.getCode().getCode());
        // Messages built with the two-argument constructor carry an error code of 0 here.
        output.writeInt(response.getErrorCode());

        // Writing the class alongside the payload lets the reader rebuild any payload type without
        // knowing it beforehand; a null payload is written as Kryo's null marker and read back as
        // null.
        kryo.writeClassAndObject(output, response.getPayload());
    }


    public ResponseMessage readResponse(final Kryo kryo,
                                        final Input input,
                                        final Class<ResponseMessage> responseClass) {
        final int code = input.readInt();
        final int errorCode = input.readInt();

        final ResponseStatus status = ResponseStatus.fromCode(code);
        final Object o = kryo.readClassAndObject(input);

        // The three-argument constructor is always used; a decoded error code of 0 gives the same
        // message the two-argument constructor would.
        return new ResponseMessage(status, o, errorCode);
    }


    @Override
    public Object read(final Kryo kryo,
                       final Input input,
                       final Class aClass) {
        return readResponse(kryo, input, aClass);
    }


    @Override
    public void write(final Kryo kryo,
                      final Output output,
                      final Object o) {
        writeResponse(kryo, output, (ResponseMessage)o);
    }
}
