/*
 * Tests for Installer: a full install through main into a temporary folder, command-line option
 * parsing, the exit codes of the argument pre-check and the directory checks, and how a failing
 * step stops Installation.run. Each check reports its outcome through the static
 * Installer.getExitCode, so every assertion reads that code right after the call it concerns and
 * relies on it reflecting the most recent call. JUnit's TempDir gives each test a fresh root, so
 * installs never collide.
 */
package inst;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// 安装程序的测试：安装任务，以及安装所依赖的参数、目录检查规则
public class InstallerTest
{
    // 记录日志消息的日志记录器
    static class RecordingLogger implements Installer.Logger
    {
        /**
         * Both info and error append to this one list in call order, so tests can only ask whether
         * a text was logged, not at which level.
         */
        final List<String> messages = new ArrayList<>();
        
        @Override
        public void info(String message)
        {
            messages.add(message);
        }
        
        @Override
        public void error(String message)
        {
            messages.add(message);
        }
    }
    
    /**
     * Launcher of the JVM running the tests; it exists and is executable, so the pre-check accepts
     * it, and generated scripts are expected to contain it.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    
    @TempDir
    Path temp;
    
    private static String read(Path path) throws Exception
    {
        // Decoded as UTF-8, a leading BOM becomes one invisible character at the start, which does
        // not disturb the contains checks.
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
    
    private static void assertBomAndContains(Path path, String... texts) throws Exception
    {
        byte[] bytes = Files.readAllBytes(path);
        // The first three bytes must be the UTF-8 byte order mark; a file shorter than three bytes
        // is zero-padded by copyOf and fails this assertion instead of throwing.
        assertArrayEquals(new byte[] {(byte)0xef, (byte)0xbb, (byte)0xbf}, Arrays.copyOf(bytes, 3));
        String content = read(path);
        for (String text : texts)
        {
            assertTrue(content.contains(text), path + " 应包含 " + text);
        }
    }
    
    private static void assertScript(Path path, String instPath) throws Exception
    {
        String content = read(path);
        // The java path must appear inside double quotes, so a path with spaces stays one shell
        // word.
        assertTrue(content.contains("\"" + JAVA + "\""));
        assertTrue(content.contains(instPath + "/config"));
        assertTrue(Files.isExecutable(path));
    }
    
    @Test
    void mainInstallsIntoTheGivenFolder() throws Exception
    {
        String inst = temp.resolve("inst").toString();
        
        // main must return normally for the test to go on; everything after this checks only the
        // resulting files.
        Installer.main(new String[] {"--InstPath=" + inst, "--JavaProgPath=" + JAVA});
        
        Path dir = Path.of(inst);
        // These files are only checked to exist as regular files; their content is not inspected.
        for (String placeholder : new String[] {"bin/qhs.jar", "bin/gson.jar", "bin/shutdown.jar",
            "sslFiles/httpServer.ks", "instanceData.free"})
        {
            assertTrue(Files.isRegularFile(dir.resolve(placeholder)), placeholder);
        }
        assertBomAndContains(dir.resolve("config/base.xml"),
            "<DocumentRoot>" + inst + "/documentRoot</DocumentRoot>",
            "<KeyStore>" + inst + "/sslFiles/httpServer.ks</KeyStore>");
        // The shutdown config must name the installed shutdown script followed by the literal
        // argument 123abc.
        assertBomAndContains(dir.resolve("config/shutdown.xml"), inst + "/shutdown.sh 123abc");
        assertTrue(Files.isRegularFile(dir.resolve("documentRoot/index.html")));
        assertScript(dir.resolve("startup.sh"), inst);
        assertScript(dir.resolve("shutdown.sh"), inst);
    }
    
    @Test
    void optionsDropOneTrailingSeparatorKeepTheLastAndIgnoreBarePrefixes()
    {
        // Trace: the later InstPath wins over /a, and only one trailing slash of /b// is dropped,
        // giving /b/; the bare JavaProgPath= is ignored, so /j from the earlier argument stays.
        Installer.Options options = new Installer.Options(new String[] {
            "--InstPath=/a", "--InstPath=/b//", "--JavaProgPath=/j", "--JavaProgPath="});
        assertEquals("/b/", options.instPath);
        assertEquals("/j", options.javaProgPath);
        assertFalse(options.help);
        
        // A bare prefix with nothing after it leaves the field null rather than an empty string.
        assertNull(new Installer.Options(new String[] {"--InstPath="}).instPath);
        assertTrue(new Installer.Options(new String[] {"--Help"}).help);
    }
    
    private int preCheck(String... args)
    {
        // Uses a fresh ensurer and logger each call; the next assertion ties the boolean to the
        // exit code, so true must occur exactly when the code is 0.
        boolean result = new Installer.ArgumentPreChecker().check(
            false, new Installer.Options(args), new Installer.DirectoryEnsurer(), new RecordingLogger());
        assertEquals(result, Installer.getExitCode() == 0);
        return Installer.getExitCode();
    }
    
    @Test
    void argumentPreCheckerCodes() throws Exception
    {
        String inst = "--InstPath=" + temp.resolve("inst");
        Path plain = Files.createFile(temp.resolve("plain"));
        
        // Help yields 1010 even though a valid InstPath is also given, so the help case is decided
        // before the other checks.
        assertEquals(1010, preCheck("--Help", inst));
        assertEquals(1020, preCheck("--JavaProgPath=" + JAVA));
        // The install path lies below a regular file, so it cannot be created as a directory; this
        // gives 1030 with a valid java path.
        assertEquals(1030, preCheck("--InstPath=" + plain + "/sub", "--JavaProgPath=" + JAVA));
        assertEquals(1070, preCheck(inst));
        // Java path cases in turn: missing gives 1080, a directory gives 1090, and a freshly
        // created file, which lacks the execute bit, gives 1100.
        assertEquals(1080, preCheck(inst, "--JavaProgPath=" + temp.resolve("missing")));
        assertEquals(1090, preCheck(inst, "--JavaProgPath=" + temp));
        assertEquals(1100, preCheck(inst, "--JavaProgPath=" + plain));
        assertEquals(0, preCheck(inst, "--JavaProgPath=" + JAVA));
    }
    
    @Test
    void directoryCheckersCodes() throws Exception
    {
        Installer.DirectoryEnsurer ensurer = new Installer.DirectoryEnsurer();
        RecordingLogger logger = new RecordingLogger();
        String plain = Files.createFile(temp.resolve("plain")).toString();
        String below = plain + "/sub";
        String created = temp.resolve("a/b").toString();
        
        // Below a regular file gives 2010, the regular file itself gives 2020, and a missing
        // nested path a/b is created with both levels.
        assertFalse(ensurer.ensureDirectory(below, logger));
        assertEquals(2010, Installer.getExitCode());
        assertFalse(ensurer.ensureDirectory(plain, logger));
        assertEquals(2020, Installer.getExitCode());
        assertTrue(ensurer.ensureDirectory(created, logger));
        assertTrue(new File(created).isDirectory());
        
        Installer.DirectoryListChecker list = new Installer.DirectoryListChecker();
        // A base path that cannot be a directory fails with 3010; with a valid base, a list entry
        // that is a regular file fails with 3020.
        assertFalse(list.checkDirectories(ensurer, below, new String[] {created}, logger));
        assertEquals(3010, Installer.getExitCode());
        assertFalse(list.checkDirectories(ensurer, created, new String[] {created, plain}, logger));
        assertEquals(3020, Installer.getExitCode());
        assertTrue(list.checkDirectories(ensurer, temp.toString(), new String[] {created}, logger));
    }
    
    @Test
    void aFailingStepStopsTheRunWithItsCode() throws Exception
    {
        Path plain = Files.createFile(temp.resolve("plain"));
        RecordingLogger logger = new RecordingLogger();
        // Installation takes parallel key and value arrays; here only options and logger are
        // supplied.
        Installer.Installation installation = new Installer.Installation(
            new String[] {Installer.ConfigKeys.OPTIONS_KEY, Installer.ConfigKeys.LOGGER_KEY},
            new Object[] {
                new Installer.Options(new String[] {"--InstPath=" + plain + "/sub", "--JavaProgPath=" + JAVA}),
                logger
            });
        
        // An install path below a regular file makes the run stop with 9010.
        assertFalse(installation.run(false));
        assertEquals(9010, Installer.getExitCode());
        
        // config是普通文件时不能写入base.xml
        Path inst = Files.createDirectories(temp.resolve("inst"));
        // A regular file named config blocks writing config/base.xml; the run stops with 9040 and
        // never logs the success message.
        Files.createFile(inst.resolve("config"));
        installation = new Installer.Installation(
            new String[] {Installer.ConfigKeys.OPTIONS_KEY, Installer.ConfigKeys.LOGGER_KEY},
            new Object[] {new Installer.Options(new String[] {"--InstPath=" + inst, "--JavaProgPath=" + JAVA}), logger});
        
        assertFalse(installation.run(false));
        assertEquals(9040, Installer.getExitCode());
        assertFalse(logger.messages.contains("安装成功。"));
    }
}
