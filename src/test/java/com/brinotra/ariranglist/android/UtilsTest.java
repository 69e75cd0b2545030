/*
 * Robolectric unit tests for three helpers: SimpleCrypto's in-place file encryption,
 * XMLSerializer's round trip of localized names and descriptions, and Utils.ConvertDate. Files are
 * made in a TemporaryFolder that JUnit deletes after each test.
 */
package com.brinotra.ariranglist.android;

import static org.junit.Assert.assertEquals;

import com.brinotra.ariranglist.android.model.Protocol;
import com.brinotra.ariranglist.android.model.ProtocolLikeSongs;
import com.brinotra.ariranglist.android.model.ProtocolLogin;
import com.brinotra.ariranglist.android.model.ProtocolRegister;
import com.brinotra.ariranglist.android.model.ProtocolUpdate;
import com.brinotra.ariranglist.android.model.ProtocolUpdateVol;
import com.brinotra.ariranglist.android.util.Constants;
import com.brinotra.ariranglist.android.util.SimpleCrypto;
import com.brinotra.ariranglist.android.util.Utils;
import com.garvitix.android.utils.LocalizableDescription;
import com.garvitix.android.utils.LocalizableName;
import com.garvitix.android.utils.XMLSerializer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String read(File f) throws Exception {
        // Reads the whole file as UTF-8, so Vietnamese diacritics compare as text.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileCryptoInPlaceKeepsVietnameseTextAndLeavesTheFileOnAFailure() throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), "Mưa vẫn mưa bay\n".getBytes(StandardCharsets.UTF_8));
        SimpleCrypto.encryptFile(f.getPath(), Constants.CRYPT_KEY);
        // The ciphertext is kept as a string, so it can be written back later to test decryption
        // under a rejected key.
        String encrypted = read(f);
        SimpleCrypto.decryptFile(f.getPath(), Constants.CRYPT_KEY);
        assertEquals("Mưa vẫn mưa bay\n", read(f));

        // a key the cipher rejects, then a file that is not encrypted text
        SimpleCrypto.encryptFile(f.getPath(), "short");
        // After the rejected encryption, the file still holds the plain text.
        assertEquals("Mưa vẫn mưa bay\n", read(f));
        // Decrypting a file that holds plain text also leaves it unchanged.
        SimpleCrypto.decryptFile(f.getPath(), Constants.CRYPT_KEY);
        assertEquals("Mưa vẫn mưa bay\n", read(f));
        Files.write(f.toPath(), encrypted.getBytes(StandardCharsets.UTF_8));
        SimpleCrypto.decryptFile(f.getPath(), "short");
        // Decrypting real ciphertext with the rejected key leaves the ciphertext in place.
        assertEquals(encrypted, read(f));
    }

    @Test
    public void serializerConfiguredFirstReadsBackLocalizedTexts() throws Exception {
        new XMLSerializer();
        // The aliases cover the protocol classes, and this static configuration is in place before
        // the first serialize call.
        XMLSerializer.configureAliases(Protocol.class, ProtocolLogin.class, ProtocolLikeSongs.class,
                ProtocolRegister.class, ProtocolUpdate.class, ProtocolUpdateVol.class);
        // The inner serialize turns the object into XML, and the outer call turns that XML back
        // into an object, hence the cast.
        LocalizableName name = (LocalizableName) XMLSerializer.serialize(
                XMLSerializer.serialize(new LocalizableName("Diễm xưa", "vi")));
        assertEquals("vi", name.localeValue);
        assertEquals("Diễm xưa", name.text);
        LocalizableDescription description = (LocalizableDescription) XMLSerializer.serialize(
                XMLSerializer.serialize(new LocalizableDescription("Nhạc Trịnh", "vi")));
        assertEquals("vi", description.localeValue);
        assertEquals("Nhạc Trịnh", description.text);
    }

    @Test
    public void convertDateFormatsTheDate() {
        // Only the output pattern is passed, so ConvertDate must recognise "12 Aug 1995" on its
        // own; it gives day 12, month 08, year 1995.
        assertEquals("1995-08-12", Utils.ConvertDate("12 Aug 1995", "yyyy-MM-dd"));
    }
}
