/*
 * Wraps an sshd server as the SFTP file service. The constructor installs a generated host key,
 * the allowed authentication methods and, unless weak ciphers are permitted, a restricted set of
 * cipher, MAC, key exchange and signature algorithms. Setters record policies and network
 * settings, while start checks that the required pieces are present, wires the SFTP subsystem, the
 * rooted file system factory, the custom session factory and the IP-screened authenticators into
 * sshd, and only then starts it. stop first attempts a graceful close bounded by a configurable
 * timeout, then forces shutdown.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.common.SystemProperty;
import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileService;
import com.fenlefen.fileservice.FileSessionManager;
import com.fenlefen.fileservice.IPAddressPolicy;
import com.fenlefen.fileservice.PasswordAuthenticationPolicy;
import com.fenlefen.fileservice.PublicKeyAuthenticationPolicy;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.PropertyResolverUtils;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.future.CloseFuture;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.DHFactory;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.BuiltinUserAuthFactories;
import org.apache.sshd.server.auth.WelcomeBannerPhase;
import org.apache.sshd.server.auth.password.RejectAllPasswordAuthenticator;
import org.apache.sshd.server.auth.pubkey.RejectAllPublickeyAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * <code>SSHServer</code> presents SFTP {@link FileService} implementation.
 * Initialization:
 * <ul>
 * <li>Construction {@link #SSHServer()} must be called first.
 * <li>{@link #setBindingAddress(String)} and {@link #setPort(int)} may be used
 * to configure the network.
 * <li>{@link #setIPAddressPolicy(IPAddressPolicy)} may be called to perform IP
 * address-based validation.
 * <li>Authentication policies can be set using
 * {@link #setPasswordAuthenticationPolicy(PasswordAuthenticationPolicy)} and
 * {@link #setPublicKeyAuthenticationPolicy(PublicKeyAuthenticationPolicy)}
 * (which enables public key authentication).
 * <li>Parameter {@link #setFileSessionManager(FileSessionManager)} is required.
 * <li>Setting the welcome message is recommended and can be done with
 * {@link #setWelcomeMessage(String)}.
 * </ul>
 * At this point the server may be started, using {@link #start()}. It can be
 * stopped with {@link #stop()}.
 * 
 */
public class SSHServer implements FileService
{
  /**
   * Construction performed configuration of parameters which are required for
   * successful configuration, such as authentication algorithms.
   */
  public SSHServer()
  {
    // setting of host key must be performed
    SimpleGeneratorHostKeyProvider hostKeyProvider = new SimpleGeneratorHostKeyProvider(new File("key.ser").toPath());
    // Loads the host key from key.ser in the working directory, or generates an RSA key there if
    // the file is absent. setKeyPairProvider replaces this provider, and start only checks that
    // some provider is set.
    hostKeyProvider.setAlgorithm("RSA");
    sshd.setKeyPairProvider(hostKeyProvider);

    // setting of userAuthFactories must be performed
    sshd.setUserAuthFactoriesNames(getAllowedAuthFactoryNames());

    // restrict cipher, mac, key exchange and signature algorithms unless weak
    // ciphers are allowed
    if (!SystemProperty.SftpServerWeakCiphers.getBoolean())
    {
      // When the weak cipher property is true, all four setters are skipped and the defaults from
      // setUpDefaultServer stay in force.
      sshd.setCipherFactories(getAllowedCiphersFactories());
      sshd.setMacFactories(getAllowedMacFactories());
      sshd.setKeyExchangeFactories(getAllowedKeyExchangeFactories());
      sshd.setSignatureFactories(getAllowedSignatureFactories());
    }

    // Both factories start without a manager. start refuses to run until setFileSessionManager has
    // given them one.
    customFileSystemFactory = new CustomFileSystemFactory();
    // the file session manager is supplied later through setFileSessionManager
    customSessionFactory = new CustomSessionFactory(sshd);
  }

  // security policy for sshd server
  protected List<NamedFactory<Cipher>> getAllowedCiphersFactories()
  {
    // Subclasses may override these getters to change the policy. The constructor calls them, so
    // an override runs before the subclass's own fields are initialized.
    return ALLOWED_CIPHERS;
  }

  protected List<NamedFactory<Mac>> getAllowedMacFactories()
  {
    return ALLOWED_MAC_ALGS;
  }

  protected List<KeyExchangeFactory> getAllowedKeyExchangeFactories()
  {
    // ServerBuilder.DH2KEX turns each DH factory into a key exchange factory. The true flag drops
    // any factory the runtime does not support instead of failing.
    return NamedFactory.setUpTransformedFactories(true, ALLOWED_KeyExchange, ServerBuilder.DH2KEX);
  }

  protected List<NamedFactory<Signature>> getAllowedSignatureFactories()
  {
    return ALLOWED_SIGNATURE_FACTORIES;
  }

  // FileService implementation...
  @Override
  public void setPort(int port)
  {
    sshd.setPort(port);
  }

  @Override
  public int getPort()
  {
    return sshd.getPort();
  }

  @Override
  public void setBindingAddress(String address)
  {
    // null or "*" leaves the host unset
    if (address == null || address.equals("*"))
    {
      // With no host set, sshd binds the port on all local addresses.
      sshd.setHost(null);
    } else
    {
      sshd.setHost(address);
    }
  }

  @Override
  public void setFileHandlingPolicy(FileHandlingPolicy fileHandlingPolicy)
  {
    this.fileHandlingPolicy = fileHandlingPolicy;
  }

  @Override
  public void setFileSessionManager(FileSessionManager manager)
  {
    // Both factories must hold the same manager. One uses it to resolve home directories for file
    // systems; the other hands it to each session for the current directory and close
    // notification.
    customFileSystemFactory.setFileSessionManager(manager);
    customSessionFactory.setFileSessionManager(manager);
  }

  @Override
  public void setIPAddressPolicy(IPAddressPolicy ipAddressPolicy)
  {
    this.ipAddressPolicy = ipAddressPolicy;
  }

  @Override
  public void setPasswordAuthenticationPolicy(PasswordAuthenticationPolicy authenticationPolicy)
  {
    passwordAuthenticationPolicy = authenticationPolicy;
  }

  public void setKeyPairProvider(KeyPairProvider keyPairProvider)
  {
    sshd.setKeyPairProvider(keyPairProvider);
  }

  public void setPublicKeyAuthenticationPolicy(PublicKeyAuthenticationPolicy authenticationPolicy)
  {
    publicKeyAuthenticationPolicy = authenticationPolicy;
  }

  @Override
  public void setWelcomeMessage(String message)
  {
    // The banner is sent after a successful login rather than before authentication.
    PropertyResolverUtils.updateProperty(sshd, CoreModuleProperties.WELCOME_BANNER_PHASE.getName(),
        WelcomeBannerPhase.POST_SUCCESS);
    PropertyResolverUtils.updateProperty(sshd, CoreModuleProperties.WELCOME_BANNER.getName(), message);
  }

  @Override
  public void setGoodbyeMessage(String message)
  {
    // not supported by the underlying implementation
  }

  @Override
  public void setIdleTimeout(int secs)
  {
    // For example, 300 seconds is stored as "300000" milliseconds. Zero or negative values leave
    // the current idle timeout unchanged.
    if (secs > 0)
    {
      // the idle timeout property is in milliseconds, the configured value is
      // in seconds
      sshd.getProperties().put(CoreModuleProperties.IDLE_TIMEOUT.getName(), Integer.toString(secs * 1000));
    }
  }

  @Override
  public void start() throws IOException
  {
    // These checks run before sshd is touched, so a failed check leaves the server unwired and not
    // started. At least one authentication policy must be set.
    if (fileHandlingPolicy == null)
      throw new IllegalStateException("Invalid sFtp server configuration, fileHandlingPolicy not set");
    if (customFileSystemFactory.getFileSessionManager() == null || customSessionFactory.getFileSessionManager() == null)
      throw new IllegalStateException("Invalid sFtp server configuration, filSessionManager not set");
    if (sshd.getKeyPairProvider() == null)
      throw new IllegalStateException("Invalid sFtp server configuration, KeyPairProvider not set");

    if (publicKeyAuthenticationPolicy == null && passwordAuthenticationPolicy == null)
    {
      throw new IllegalStateException("Invalid sFtp server configuration: No authentication method defined");
    }

    // create sftp sub system whose events are passed to the file handling
    // policy
    SftpSubsystemFactory sftpSubFactory = new SftpSubsystemFactory();
    // Every event of the SFTP subsystem is forwarded to the file handling policy through this
    // listener.
    sftpSubFactory.addSftpEventListener(new SftpFileHandlingPolicyNotifier(fileHandlingPolicy));

    sshd.setSubsystemFactories(Collections.singletonList(sftpSubFactory));
    sshd.setFileSystemFactory(customFileSystemFactory);
    sshd.setSessionFactory(customSessionFactory);

    // setup password and public key authenticators
    if (passwordAuthenticationPolicy != null)
    {
      // Both authenticators share one IP policy; a null IP policy means no IP screening. A method
      // without a policy gets a reject-all authenticator, so it can never succeed even though its
      // name stays in the allowed authentication list.
      PwdAuth passwordAuthenticator = new PwdAuth(passwordAuthenticationPolicy);
      passwordAuthenticator.setIPAddressPolicy(ipAddressPolicy);
      sshd.setPasswordAuthenticator(passwordAuthenticator);
    } else
    {
      sshd.setPasswordAuthenticator(RejectAllPasswordAuthenticator.INSTANCE);
    }
    if (publicKeyAuthenticationPolicy != null)
    {
      PubKeyAuth publicKeyAuthenticator = new PubKeyAuth(publicKeyAuthenticationPolicy);
      publicKeyAuthenticator.setIPAddressPolicy(ipAddressPolicy);
      sshd.setPublickeyAuthenticator(publicKeyAuthenticator);
    } else
    {
      sshd.setPublickeyAuthenticator(RejectAllPublickeyAuthenticator.INSTANCE);
    }

    // Everything above must be set before this call, because sshd reads its factories and
    // authenticators when it starts.
    sshd.start();

    // logging
    StringBuffer msg = new StringBuffer().append("Started server ").append(getProtocol()).append(", Version: ")
        .append(sshd.getVersion()).append(", Port: ").append(getPort()).append(", host: ").append(sshd.getHost());

    if (Trace.isDebugEnabled())
    {
      Trace.debug(msg.append(", UserAuthFactoriesNames: ").append(sshd.getUserAuthFactoriesNames().toString())
          .append(", CipherFactoriesName: ").append(sshd.getCipherFactoriesNameList())
          .append(", CompressionFactoriesNames: ").append(sshd.getCompressionFactoriesNameList())
          .append(", MacFactoriesNames: ").append(sshd.getMacFactoriesNameList())
          .append(", SignatureFactoriesNames: ").append(sshd.getSignatureFactoriesNameList())
          .append(", NioWorkers: ").append(sshd.getNioWorkers()).toString());
    } else
    {
      // Without debug tracing, the info line reports only which authentication methods have
      // policies. With debug tracing, the algorithm lists replace that part.
      Trace.info((msg.append(", password authentication: ").append((passwordAuthenticationPolicy != null))
          .append(", public key authentication: ").append((publicKeyAuthenticationPolicy != null)).toString()));
    }
  }

  @Override
  public void stop()
  {
    if (sshd.isStarted())
    {
      try
      {
        Trace.info("Closing sftp server on port, " + sshd.getPort());
        // A graceful close comes first (false means not immediate), waiting up to the configured
        // timeout. If it has not finished by then, this is logged and stop(true) ends whatever
        // remains immediately. An IOException from waiting or stopping is logged rather than
        // thrown.
        CloseFuture closeResult = sshd.close(false);
        long timeout = getCloseTimeout();
        closeResult.await(timeout, TimeUnit.SECONDS);
        if (!closeResult.isClosed())
        {
          Trace.info("sftp server on port, " + sshd.getPort() + ", failed to close after, " + timeout + " secs");
        }
        // stop, forces close of all open sessions
        sshd.stop(true);
      } catch (IOException e)
      {
        Trace.error("Problem shutting down sftp server", e);
      }
    }
  }

  @Override
  public void disableCommand(String commandName)
  {
    // not supported by the underlying implementation
  }

  @Override
  public String toString()
  {
    // A method counts as enabled only if its authenticator is set and is not the reject-all
    // instance that start installs when a policy is missing.
    boolean pwdAuth = sshd.getPasswordAuthenticator() != null
        && sshd.getPasswordAuthenticator() != RejectAllPasswordAuthenticator.INSTANCE;
    boolean pubKeyAuth = sshd.getPublickeyAuthenticator() != null
        && sshd.getPublickeyAuthenticator() != RejectAllPublickeyAuthenticator.INSTANCE;

    return ("sftp on port: " + sshd.getPort() + ", password authentication: " + pwdAuth
        + ", public key authentication: " + pubKeyAuth);
  }

  @Override
  public String getProtocol()
  {
    return PROTOCOL;
  }

  protected Collection<String> getAllowedAuthFactoryNames()
  {
    return ALLOWED_AUTHFACTORIESNAMES;
  }

  private long getCloseTimeout()
  {
    try
    {
      // Reads seconds from the system property sftp.close.timeout, defaulting to 5. For example,
      // "12" gives 12; "0" or "-3" is logged and gives 5; "abc" throws NumberFormatException,
      // which is caught and also gives 5.
      long value = Long.parseLong(System.getProperty(PROPERTY_CLOSE_TIMEOUT_NAME, Long
          .toString(DEFAULT_CLOSE_TIMEOUT_SECS)));
      if (value <= 0)
      {
        Trace.info("Property, " + PROPERTY_CLOSE_TIMEOUT_NAME + ", is 0 or negative, using default value");
        value = DEFAULT_CLOSE_TIMEOUT_SECS;
      }
      return value;
    } catch (NumberFormatException ex)
    {
      Trace.info("Invalid value for property, " + PROPERTY_CLOSE_TIMEOUT_NAME + ", using default value", ex);
      return DEFAULT_CLOSE_TIMEOUT_SECS;
    }
  }

  /**
   * Created during construction with the library's default settings; it is protected so subclasses
   * can adjust it.
   */
  protected final SshServer sshd = SshServer.setUpDefaultServer();
  private final CustomFileSystemFactory customFileSystemFactory;
  private final CustomSessionFactory customSessionFactory;
  private IPAddressPolicy ipAddressPolicy;
  private FileHandlingPolicy fileHandlingPolicy;
  private PasswordAuthenticationPolicy passwordAuthenticationPolicy;
  private PublicKeyAuthenticationPolicy publicKeyAuthenticationPolicy;

  private static final String PROTOCOL = "sftp";

  private static final long DEFAULT_CLOSE_TIMEOUT_SECS = 5;
  private static final String PROPERTY_CLOSE_TIMEOUT_NAME = "sftp.close.timeout";
  /**
   * Only password and public key user authentication are offered. Either one still fails if start
   * installed its reject-all authenticator.
   */
  private static final Collection<String> ALLOWED_AUTHFACTORIESNAMES = new ArrayList<String>(Arrays.asList(
      BuiltinUserAuthFactories.PASSWORD.getName(), BuiltinUserAuthFactories.PUBLICKEY.getName()));
  private static final List<NamedFactory<Cipher>> ALLOWED_CIPHERS = new ArrayList<NamedFactory<Cipher>>(Arrays.asList(
      BuiltinCiphers.aes128ctr, BuiltinCiphers.aes192ctr, BuiltinCiphers.aes256ctr));
  private static final List<NamedFactory<Mac>> ALLOWED_MAC_ALGS = new ArrayList<NamedFactory<Mac>>(Arrays.asList(
      BuiltinMacs.hmacsha512, BuiltinMacs.hmacsha256));
  private static final List<DHFactory> ALLOWED_KeyExchange = new ArrayList<DHFactory>(Arrays.asList(
      BuiltinDHFactories.dhg14_256, BuiltinDHFactories.dhg16_512, BuiltinDHFactories.dhg18_512,
      BuiltinDHFactories.dhgex256));
  private static final List<NamedFactory<Signature>> ALLOWED_SIGNATURE_FACTORIES = new ArrayList<NamedFactory<Signature>>(
      Arrays.asList(BuiltinSignatures.rsaSHA256, BuiltinSignatures.rsaSHA512));
}
