/*
 * Pulls the image bytes out of a facial record. It reads through the leading header fields with a
 * BinaryReader, keeps only the facial record length, and skips the fields after it. It then
 * returns the remaining recordLen − 32 bytes. A length below 32, or one whose image part is longer
 * than the whole input, throws an IOException before anything is allocated.
 */
package it.synonor.nfccardreader.beanAndUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class Iso19794_5 {

        public static byte[] getImage(byte[] record) throws Exception {

                BinaryReader reader = new BinaryReader(new ByteArrayInputStream(record));

                reader.readInt32();

                reader.readInt32();

                reader.readInt32();

                reader.readInt16();

                // Only this length is kept, and the image size is derived from it: a recordLen of
                // 5032 gives a 5000-byte body, while 20 is rejected.
                int recordLen = reader.readInt32();

                reader.readInt16();

                reader.read();
                reader.read();
                reader.read();

                byte[] featureByteTable = new byte[3];
                reader.read(featureByteTable, 0, 3);

                reader.readInt16();

                byte[] poseAngle = new byte[3];
                reader.read(poseAngle, 0, 3);

                byte[] poseAngleUn = new byte[3];
                reader.read(poseAngleUn, 0, 3);

                reader.read();

                reader.read();

                reader.readInt16();
                reader.readInt16();

                reader.read();
                reader.read();

                reader.readInt16();
                reader.readInt16();

                // the image data follows the 32-byte header
                if (recordLen < 32 || recordLen - 32 > record.length) {
                        throw new IOException("Invalid facial record length: " + recordLen);
                }
                byte[] body = new byte[recordLen - 32];
                // The body array is returned as filled by this read.
                reader.read(body, 0, body.length);

                return body;
        }
}
