package ssl;

import annotation.NotNull2;
import annotation.Nullable2;
import validation.SslConfigurationException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Reads key stores and trust stores into the factories of TLS contexts. A null type is the JDK's
 * default key store type, which also reads JKS files; a null algorithm is the JDK's default.
 */
public class SslManagerFactoryBuilder {

    /**
     * The password opens both the store and its private key.
     *
     * @throws SslConfigurationException if the store cannot be read.
     */
    @NotNull2
    public KeyManagerFactory createKeyManagerFactory(@Nullable2 final String password, @NotNull2 final String path,
                                                     @Nullable2 final String type, @Nullable2 final String algorithm) {
        try {
            final KeyManagerFactory factory = KeyManagerFactory.getInstance(
                    algorithm != null ? algorithm : KeyManagerFactory.getDefaultAlgorithm());
            factory.init(load(password, path, type), chars(password));
            return factory;
        } catch (final GeneralSecurityException e) {
            throw new SslConfigurationException("The key store " + path + " cannot be used: " + e.getMessage());
        }
    }

    /**
     * @throws SslConfigurationException if the store cannot be read.
     */
    @NotNull2
    public TrustManagerFactory createTrustManagerFactory(@Nullable2 final String password, @NotNull2 final String path,
                                                         @Nullable2 final String type) {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(load(password, path, type));
            return factory;
        } catch (final GeneralSecurityException e) {
            throw new SslConfigurationException("The trust store " + path + " cannot be used: " + e.getMessage());
        }
    }

    @NotNull2
    private static KeyStore load(@Nullable2 final String password, @NotNull2 final String path, @Nullable2 final String type) {
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            final KeyStore keyStore = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
            keyStore.load(in, chars(password));
            return keyStore;
        } catch (final IOException | GeneralSecurityException e) {
            throw new SslConfigurationException("The store " + path + " cannot be read: " + e.getMessage());
        }
    }

    @Nullable2
    private static char[] chars(@Nullable2 final String password) {
        return password != null ? password.toCharArray() : null;
    }
}
