/*
 * Runs a test SSH server and logs into it with JSch to drive each user authentication method.
 * Server event handlers are methods of this test bound by name and parameter types; they append
 * what they see to events, while the JSch callbacks of UserInfo and UIKeyboardInteractive append
 * banners and prompts to shown. Several handlers also decide the outcome from state the test sets
 * first: expectedKey for public keys, answers for keyboard-interactive rounds, and earlier entries
 * of events for refusals and partial success. Methods JSch does not send by itself come from
 * classes in TestUserAuth, configured through its static fields before connecting. In the recorded
 * strings a number is the server's method code: 0 none, 2 publickey, 4 password, 8 hostbased, 16
 * keyboard-interactive.
 */
package obnorix.SSH.Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.TestUserAuth;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import obnorix.Base.TElBits;
import obnorix.Base.TElStringList;
import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBString;
import obnorix.SSH.TElSSHKey;
import obnorix.SSH.TSBSSHAuthOrder;
import obnorix.SSH.TSSHAuthenticationFailedEvent;
import obnorix.SSH.TSSHAuthenticationSucceededEvent;
import org.freepascal.rtl.TObject;

// User authentication against JSch: every method, the banner, the events that steer it.
class AuthenticationTest implements UserInfo, UIKeyboardInteractive {
    /**
     * Server callbacks in call order; a test may seed an entry such as "refuse 4" that a handler
     * reads later.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * What JSch shows the user: banners through showMessage and each keyboard-interactive round.
     */
    private final List<String> shown = new CopyOnWriteArrayList<>();
    /**
     * The only key onPublicKey accepts; set by each test before the server starts.
     */
    private TElSSHKey expectedKey;
    /**
     * Keyboard-interactive answers: the first for round one, the second and third for round two.
     */
    private String[] answers = {};

    private static byte[] resource(String name) throws Exception {
        try (InputStream s = AuthenticationTest.class.getResourceAsStream(name)) {
            return s.readAllBytes();
        }
    }

    // A JSch session (not yet connected) to the test server, answering prompts from this test.
    private Session session(SSHTestServer t, String password, String... config) throws Exception {
        Session s = new JSch().getSession(SSHTestServer.USER, "127.0.0.1", t.port());
        // A null password leaves the session without one, for methods that bring their own
        // credentials.
        if (password != null)
            s.setPassword(password);
        s.setUserInfo(this);
        Properties p = new Properties();
        // Host key checking is off so the test server's key is accepted without a known hosts
        // entry.
        p.put("StrictHostKeyChecking", "no");
        // Extra settings come as key and value pairs; a trailing key without a value is ignored.
        for (int i = 0; i + 1 < config.length; i += 2)
            p.put(config[i], config[i + 1]);
        s.setConfig(p);
        return s;
    }

    /**
     * Binds the attempt, success and failure events to the handlers below.
     */
    private void track(TElSSHServer server) {
        server.setOnAuthAttempt(new TSSHAuthAttemptEvent(this, "onAttempt",
                new Class[]{TObject.class, String.class, int.class, TSBBoolean.class}));
        server.setOnAuthSucceeded(new TSSHAuthenticationSucceededEvent(this, "onSucceeded", new Class[]{TObject.class, int.class}));
        server.setOnAuthFailed(new TSSHAuthenticationFailedEvent(this, "onFailed", new Class[]{TObject.class, int.class}));
    }

    void onAttempt(TObject sender, String user, int authType, TSBBoolean accept) {
        events.add("attempt " + authType);
        // Accepts unless events already holds "refuse" for this method code.
        accept.value = !events.contains("refuse " + authType);
    }

    void onSucceeded(TObject sender, int authType) {
        events.add("succeeded " + authType);
    }

    void onFailed(TObject sender, int authType) {
        events.add("failed " + authType);
    }

    @Test
    void password() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            track(t.server);
            t.start();
            // With a wrong password only the attempt is recorded, no success and no failure event.
            Session wrong = session(t, "wrong", "PreferredAuthentications", "password");
            assertThrows(JSchException.class, () -> wrong.connect(10000));
        }
        assertEquals(List.of("attempt 4"), events);
        // Cleared so the second server's sequence is checked alone.
        events.clear();
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            track(t.server);
            t.start();
            Session s = session(t, SSHTestServer.PASSWORD, "PreferredAuthentications", "password");
            s.connect(10000);
            assertEquals("ran: x|7", SSHTestServer.exec(s, "x"));
            s.disconnect();
            assertEquals(List.of("attempt 4", "succeeded 4"), events);
        }
    }

    void onPasswordChange(TObject sender, String user, String oldPassword, String newPassword, TSBBoolean accept) {
        events.add("change " + oldPassword + " " + newPassword);
        // Accepts only when the old password is the server's; the new one is not checked.
        accept.value = SSHTestServer.PASSWORD.equals(oldPassword);
    }

    @ParameterizedTest
    @CsvSource({"secret, new1, true", "wrong, new2, false"})
    void passwordChangeRequestedByClient(String oldPassword, String newPassword, boolean accepted) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            t.server.setOnAuthPasswordChange(new TSSHAuthPasswordChangeEvent(this, "onPasswordChange",
                    new Class[]{TObject.class, String.class, String.class, String.class, TSBBoolean.class}));
            t.start();
            // These values steer the class named in userauth.password, which has JSch ask for a
            // change from oldPassword to newPassword.
            TestUserAuth.oldPassword = oldPassword;
            TestUserAuth.newPassword = newPassword;
            Session s = session(t, null, "PreferredAuthentications", "password",
                    "userauth.password", "com.jcraft.jsch.TestUserAuth$PasswordChange");
            if (accepted) {
                s.connect(10000);
                s.disconnect();
            } else
                assertThrows(JSchException.class, () -> s.connect(10000));
            // The handler runs exactly once whether or not the change is accepted.
            assertEquals(List.of("change " + oldPassword + " " + newPassword), events);
        }
    }

    void onPublicKey(TObject sender, String user, TElSSHKey key, TSBBoolean accept) {
        events.add("publickey " + key.getAlgorithm());
        // Algorithms must match first, then the public part: the modulus for 0, the X coordinate
        // for 2, and the Edwards public bytes otherwise.
        accept.value = key.getAlgorithm() == expectedKey.getAlgorithm() && (key.getAlgorithm() == 0
                ? java.util.Arrays.equals(key.getRSAPublicModulus(), expectedKey.getRSAPublicModulus())
                : key.getAlgorithm() == 2 ? java.util.Arrays.equals(key.getECCQX(), expectedKey.getECCQX())
                : java.util.Arrays.equals(key.getEdPublic(), expectedKey.getEdPublic()));
    }

    // JSch first asks whether the key would do (PK_OK), then signs; the handler is asked once,
    // the accepted key is remembered for the signed request.
    @ParameterizedTest
    @CsvSource({"host_rsa, 0", "host_ecdsa256, 2", "host_ecdsa521, 2", "host_ed25519, 3"})
    void publicKey(String keyFile, int algorithm) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            track(t.server);
            t.server.setOnAuthPublicKey(new TSSHAuthPublicKeyEvent(this, "onPublicKey",
                    new Class[]{TObject.class, String.class, TElSSHKey.class, TSBBoolean.class}));
            // The server host key is the same in every case; only the client key varies, and
            // expectedKey is read from that same file.
            expectedKey = SSHTestServer.key(keyFile);
            t.start();
            JSch jsch = new JSch();
            jsch.addIdentity(keyFile, resource(keyFile), null, null);
            Session s = jsch.getSession(SSHTestServer.USER, "127.0.0.1", t.port());
            s.setConfig("StrictHostKeyChecking", "no");
            s.setConfig("PreferredAuthentications", "publickey");
            s.connect(10000);
            s.disconnect();
            assertEquals(List.of("attempt 2", "publickey " + algorithm, "attempt 2", "succeeded 2"), events);
        }
    }

    // a key the handler does not know is refused
    @Test
    void unknownPublicKeyRefused() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            t.server.setOnAuthPublicKey(new TSSHAuthPublicKeyEvent(this, "onPublicKey",
                    new Class[]{TObject.class, String.class, TElSSHKey.class, TSBBoolean.class}));
            // The handler expects the DSA key while the client offers RSA, so the algorithm check
            // fails.
            expectedKey = SSHTestServer.key("host_dsa");
            t.start();
            JSch jsch = new JSch();
            jsch.addIdentity("host_rsa", resource("host_rsa"), null, null);
            Session s = jsch.getSession(SSHTestServer.USER, "127.0.0.1", t.port());
            s.setConfig("StrictHostKeyChecking", "no");
            s.setConfig("PreferredAuthentications", "publickey");
            // With the only allowed method refused, connect throws.
            assertThrows(JSchException.class, () -> s.connect(10000));
        }
    }

    void onHostbased(TObject sender, String user, String clientUser, String clientHost, TElSSHKey key, TSBBoolean accept) {
        events.add("hostbased " + user + " " + clientUser + " " + clientHost + " " + key.getCurveID());
        // Only client.example is accepted as client host, whatever the key.
        accept.value = "client.example".equals(clientHost);
    }

    @ParameterizedTest
    @CsvSource({"client.example, true", "other.example, false"})
    void hostbased(String clientHost, boolean accepted) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            t.server.setOnAuthHostbased(new TSSHAuthHostbasedEvent(this, "onHostbased",
                    new Class[]{TObject.class, String.class, String.class, String.class, TElSSHKey.class, TSBBoolean.class}));
            t.start();
            // TestUserAuth builds the hostbased request from this key, host name and client user.
            TestUserAuth.hostKey = resource("host_ed25519");
            TestUserAuth.clientHost = clientHost;
            TestUserAuth.clientUser = "bob";
            Session s = session(t, null, "PreferredAuthentications", "hostbased",
                    "userauth.hostbased", "com.jcraft.jsch.TestUserAuth$Hostbased");
            if (accepted) {
                s.connect(10000);
                s.disconnect();
            } else
                assertThrows(JSchException.class, () -> s.connect(10000));
            // One handler call in either outcome, reporting the server user, client user, host and
            // the key's curve ID; no attempt events, since track is not installed.
            assertEquals(List.of("hostbased alice bob " + clientHost + " 12"), events);
        }
    }

    void onKeyboard(TObject sender, String user, TElStringList submethods, TSBString name, TSBString instruction,
            TElStringList requests, TElBits echoes) {
        // Round one: a single prompt, with echo bit 0 false so the typed password is hidden.
        name.value = "Login";
        instruction.value = "Round 1";
        requests.add("Password: ");
        echoes.setSize(1);
        echoes.setBits(0, false);
    }

    void onKeyboardResponse(TObject sender, TElStringList requests, TElStringList responses, TSBString name,
            TSBString instruction, TElStringList newRequests, TElBits echoes, TSBBoolean accept) {
        events.add(requests.getString(0) + "=" + responses.getString(0));
        // In the two-round case a right first answer opens round two with two prompts; bit 0
        // echoes Code, while bit 1 stays unset, so Word is hidden.
        if (responses.getString(0).equals("secret") && answers.length > 1) {
            name.value = "Second factor";
            instruction.value = "Round 2";
            newRequests.add("Code: ");
            newRequests.add("Word: ");
            echoes.setSize(2);
            echoes.setBits(0, true);
        } else
            accept.value = responses.getString(0).equals(answers.length > 1 ? "123456" : "secret");
    }

    @ParameterizedTest
    @CsvSource({"secret", "secret;123456;pass"})
    void keyboardInteractive(String rounds) throws Exception {
        // "secret" alone gives one round; "secret;123456;pass" gives the round-one password, then
        // the two round-two answers.
        answers = rounds.split(";");
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            track(t.server);
            t.server.setOnAuthKeyboard(new TSSHAuthKeyboardEvent(this, "onKeyboard", new Class[]{TObject.class,
                    String.class, TElStringList.class, TSBString.class, TSBString.class, TElStringList.class, TElBits.class}));
            t.server.setOnAuthKeyboardResponse(new TSSHAuthKeyboardResponseEvent(this, "onKeyboardResponse",
                    new Class[]{TObject.class, TElStringList.class, TElStringList.class, TSBString.class, TSBString.class,
                            TElStringList.class, TElBits.class, TSBBoolean.class}));
            t.start();
            Session s = session(t, null, "PreferredAuthentications", "keyboard-interactive");
            s.connect(10000);
            s.disconnect();
        }
        // The supplier prints events when the assertion fails.
        assertTrue(events.contains("succeeded 16"), events::toString);
        // One shown entry per round, echo flags included.
        assertEquals(answers.length > 1 ? List.of("Login|Round 1|Password: |false", "Second factor|Round 2|Code: |true|Word: |false")
                : List.of("Login|Round 1|Password: |false"), shown);
    }

    // UIKeyboardInteractive: records each round as name|instruction|prompt|echo... and answers.
    @Override
    public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt,
            boolean[] echo) {
        StringBuilder sb = new StringBuilder(name + "|" + instruction);
        for (int i = 0; i < prompt.length; i++)
            sb.append('|').append(prompt[i]).append('|').append(echo[i]);
        shown.add(sb.toString());
        // One prompt means round one and two prompts round two.
        return prompt.length == 1 ? new String[]{answers[0]} : new String[]{answers[1], answers[2]};
    }

    @Override
    public void showMessage(String message) {
        // Banners arrive here; the banner test reads them.
        shown.add(message);
    }

    @Override
    public String getPassphrase() {
        return null;
    }

    // Passwords come from Session.setPassword only; JSch asks no second time.
    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public boolean promptPassword(String message) {
        return false;
    }

    @Override
    public boolean promptPassphrase(String message) {
        return false;
    }

    @Override
    public boolean promptYesNo(String message) {
        // Confirms any yes/no question JSch asks.
        return true;
    }

    void onBanner(TObject sender, String user, int authType, TSSHAuthBannerEventParams params) {
        // The text carries the method code of the request it goes out with, which tells the test
        // the stage.
        params.Banner = "Welcome (" + authType + ")";
        params.LanguageTag = "en";
    }

    // The banner goes out on the first ("none") request, right before success, or with each
    // failure, depending on BannerSendStage.
    @ParameterizedTest
    @CsvSource({"bssBeforeAuth, secret, Welcome (0)", "bssAfterSuccess, secret, Welcome (4)",
            "bssOnFailure, wrong, Welcome (4)"})
    void banner(TSBSSHBannerSendStage stage, String password, String banner) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            t.server.setBannerSendStage(stage);
            t.server.setOnAuthBanner(new TSSHAuthBannerEvent(this, "onBanner",
                    new Class[]{TObject.class, String.class, int.class, TSSHAuthBannerEventParams.class}));
            t.start();
            // MaxAuthTries 1 lets the client try the password only once.
            Session s = session(t, password, "PreferredAuthentications", "password", "MaxAuthTries", "1");
            try {
                s.connect(10000);
                s.disconnect();
            } catch (JSchException e) {
                // Only the wrong-password case may fail to connect.
                assertEquals("wrong", password);
            }
            // The banner is the first thing shown in each stage.
            assertEquals(banner, shown.get(0));
        }
    }

    @Test
    void attemptRefused() throws Exception {
        // Seeded before the server starts, so onAttempt refuses the password method.
        events.add("refuse 4");
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            track(t.server);
            t.start();
            Session s = session(t, SSHTestServer.PASSWORD, "PreferredAuthentications", "password");
            assertThrows(JSchException.class, () -> s.connect(10000));
            // A refused attempt raises the failure event, unlike the wrong password in the
            // password test.
            assertEquals(List.of("refuse 4", "attempt 4", "failed 4"), events);
        }
    }

    void onFurtherAuthNeeded(TObject sender, String user, TSBBoolean needed) {
        events.add("further");
        // Only the first call, after the password, asks for more; the second, after the key, lets
        // the login finish.
        needed.value = events.stream().filter("further"::equals).count() == 1;
    }

    // After the password the server asks for one more method (partial success); the key then
    // completes the login.
    @Test
    void furtherAuthenticationNeeded() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            track(t.server);
            t.server.setOnFurtherAuthNeeded(new TSSHFurtherAuthNeededEvent(this, "onFurtherAuthNeeded",
                    new Class[]{TObject.class, String.class, TSBBoolean.class}));
            t.server.setOnAuthPublicKey(new TSSHAuthPublicKeyEvent(this, "onPublicKey",
                    new Class[]{TObject.class, String.class, TElSSHKey.class, TSBBoolean.class}));
            expectedKey = SSHTestServer.key("host_ed25519");
            t.start();
            JSch jsch = new JSch();
            jsch.addIdentity("k", resource("host_ed25519"), null, null);
            Session s = jsch.getSession(SSHTestServer.USER, "127.0.0.1", t.port());
            s.setPassword(SSHTestServer.PASSWORD);
            s.setConfig("StrictHostKeyChecking", "no");
            // JSch tries password first and publickey second, the order the partial success
            // expects.
            s.setConfig("PreferredAuthentications", "password,publickey");
            s.connect(10000);
            s.disconnect();
            assertEquals(List.of("attempt 4", "further", "attempt 2", "publickey 3", "attempt 2", "further", "succeeded 2"),
                    events);
        }
    }

    private static String advertised(TElSSHServer server) {
        // The advertised list as bytes, decoded with the default charset.
        return new String(server.ssh2FormatSupportedAuthTypes());
    }

    // The method list of USERAUTH_FAILURE: by SSHAuthOrder, or by AuthTypePriorities (highest
    // first) with aoCustom; disabled methods never appear.
    @Test
    void advertisedMethodOrder() {
        TElSSHServer server = new TElSSHServer();
        // The default order lists password first and hostbased last.
        assertEquals("password,publickey,keyboard-interactive,hostbased", advertised(server));
        server.setSSHAuthOrder(TSBSSHAuthOrder.aoKbdIntLast);
        assertEquals("publickey,password,hostbased,keyboard-interactive", advertised(server));
        server.setSSHAuthOrder(TSBSSHAuthOrder.aoCustom);
        assertEquals("publickey,password,hostbased,keyboard-interactive", advertised(server));
        // Keyboard-interactive gets 5, hostbased 3 and publickey 1; password keeps its default and
        // lands last.
        server.setAuthTypePriorities(16, 5);
        server.setAuthTypePriorities(8, 3);
        server.setAuthTypePriorities(2, 1);
        assertEquals("keyboard-interactive,hostbased,publickey,password", advertised(server));
    }

    void onX509Key(TObject sender, String user, TElSSHKey key, TSBBoolean accept) {
        events.add("x509 " + (key == null ? "none" : key.getAlgorithm()));
        // Any key the server extracted is accepted; a null key is recorded as none.
        accept.value = key != null;
    }

    // A DSA key in a self-signed X.509 certificate (RFC 6187, x509v3-ssh-dss): one certificate and
    // no OCSP response sign in; counts with the high bit set are refused before the handler.
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void x509DssKey(boolean wellFormed) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        // A version 1 certificate whose subject equals its issuer, signed with the generated DSA
        // key itself.
        V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
        AlgorithmIdentifier alg = new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa_with_sha1);
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setIssuer(new X500Name("CN=alice"));
        tbs.setSubject(new X500Name("CN=alice"));
        tbs.setStartDate(new Time(new Date(0)));
        tbs.setEndDate(new Time(new Date(4102444800000L)));
        tbs.setSignature(alg);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        TBSCertificate cert = tbs.generateTBSCertificate();
        Signature sign = Signature.getInstance("SHA1withDSA");
        sign.initSign(pair.getPrivate());
        sign.update(cert.getEncoded());
        // The certificate is a sequence of the TBS part, the algorithm identifier and the
        // signature as a bit string.
        byte[] der = new DERSequence(new ASN1Encodable[]{cert, alg, new DERBitString(sign.sign())}).getEncoded();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blob);
        // Blob layout: the four-octet length 14 and the algorithm name, a certificate count, each
        // certificate as length and DER, then an OCSP response count.
        out.writeInt(14);
        out.writeBytes("x509v3-ssh-dss");
        // Malformed case: both counts are 0x80000001 with the high bit set, and no certificate
        // follows.
        out.writeInt(wellFormed ? 1 : 0x80000001);
        if (wellFormed) {
            out.writeInt(der.length);
            out.write(der);
        }
        out.writeInt(wellFormed ? 0 : 0x80000001);
        TestUserAuth.x509Blob = blob.toByteArray();
        // The private key lets X509Dss sign the request.
        TestUserAuth.x509Key = pair.getPrivate();
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            t.server.setOnAuthPublicKey(new TSSHAuthPublicKeyEvent(this, "onX509Key",
                    new Class[]{TObject.class, String.class, TElSSHKey.class, TSBBoolean.class}));
            t.start();
            Session s = session(t, null, "PreferredAuthentications", "publickey",
                    "userauth.publickey", "com.jcraft.jsch.TestUserAuth$X509Dss");
            if (wellFormed) {
                s.connect(10000);
                s.disconnect();
            } else
                assertThrows(JSchException.class, () -> s.connect(10000));
            // A well-formed blob reaches the handler with a key of algorithm 1; a malformed one
            // never reaches it.
            assertEquals(wellFormed ? List.of("x509 1") : List.of(), events);
        }
    }
}
