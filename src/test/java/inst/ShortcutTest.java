/*
 * Tests the desktop shortcut part of Installer: a full run that writes a .desktop file into the
 * folder named in a user-dirs file under a faked home, a run with no desktop folder, the rules for
 * reading the XDG_DESKTOP_DIR line, and where the user-dirs file is looked up. Tests change the
 * JVM-wide user.home property, and the AfterEach method puts the value captured at construction
 * back so later tests see the real home.
 */
package inst;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// 桌面快捷方式的测试（surefire运行测试时去掉XDG_CONFIG_HOME环境变量）
public class ShortcutTest
{
    private final String userHome = System.getProperty("user.home");
    
    @TempDir
    Path temp;
    
    @AfterEach
    void restoreUserHome()
    {
        System.setProperty("user.home", userHome);
    }
    
    private Installer.Installation installation(Path inst, Installer.Logger logger)
    {
        Installer.Options options = new Installer.Options(
            new String[] {"--InstPath=" + inst, "--JavaProgPath=" + InstallerTest.JAVA});
        // Without a logger key the Installation receives only the options.
        if (logger == null)
        {
            return new Installer.Installation(new String[] {Installer.ConfigKeys.OPTIONS_KEY}, new Object[] {options});
        }
        return new Installer.Installation(
            new String[] {Installer.ConfigKeys.OPTIONS_KEY, Installer.ConfigKeys.LOGGER_KEY},
            new Object[] {options, logger});
    }
    
    @Test
    void runWritesAnExecutableShortcutToTheDesktopFolder() throws Exception
    {
        Path home = Files.createDirectories(temp.resolve("home"));
        Path desktop = temp.resolve("Desktop");
        Files.createDirectories(home.resolve(".config"));
        // The desktop folder is named here but not created; the shortcut found there after the run
        // shows the run itself creates it.
        Files.writeString(home.resolve(".config/user-dirs.dirs"), "XDG_DESKTOP_DIR=\"" + desktop + "\"\n");
        System.setProperty("user.home", home.toString());
        Path inst = temp.resolve("inst");
        
        assertTrue(installation(inst, null).run(false));
        
        // The shortcut file is named after Installer.VERSION with a .desktop suffix.
        Path shortcut = desktop.resolve(Installer.VERSION + ".desktop");
        assertTrue(Files.isExecutable(shortcut));
        // The Exec line must quote the startup script path and stand on its own line.
        assertTrue(Files.readString(shortcut).contains("\nExec=\"" + inst + "/startup.sh\"\n"));
    }
    
    @Test
    void runStillInstallsWithoutADesktopFolder()
    {
        // With a home holding no .config folder no desktop folder is found; the run still
        // succeeds, logging the shortcut message and then the success message.
        System.setProperty("user.home", temp.toString());
        InstallerTest.RecordingLogger logger = new InstallerTest.RecordingLogger();
        
        assertTrue(installation(temp.resolve("inst"), logger).run(false));
        assertTrue(logger.messages.contains(Installer.CANNOT_CREATE_SHORTCUT_MSG));
        assertTrue(logger.messages.contains("安装成功。"));
    }
    
    private static String desktopDir(String content)
    {
        return new Installer.DesktopDirParser().readDesktopDir(content.getBytes(StandardCharsets.UTF_8));
    }
    
    @Test
    void desktopDirParserRules()
    {
        // Trace of the rules: leading blanks are skipped, commented lines and keys with a longer
        // name are ignored, CRLF endings work, and blanks around the equals sign are allowed.
        assertEquals("/d1", desktopDir(" \tXDG_DESKTOP_DIR=\"/d1\"\n"));
        assertEquals("/d2", desktopDir("#XDG_DESKTOP_DIR=\"/x\"\nXDG_DESKTOP_DIR=\"/d2\"\n"));
        assertEquals("/d3", desktopDir("MY_XDG_DESKTOP_DIR=\"/x\"\r\nXDG_DESKTOP_DIR=\"/d3\"\r\n"));
        assertEquals("/d4", desktopDir("XDG_DESKTOP_DIR \t= \"/d4\"\n"));
        // $HOME expands from the HOME environment variable, not from the user.home property the
        // other tests change.
        assertEquals(System.getenv("HOME") + "/Desktop", desktopDir("XDG_DESKTOP_DIR=\"$HOME/Desktop\"\n"));
        // A relative path or an empty value yields null instead of a folder.
        assertNull(desktopDir("XDG_DESKTOP_DIR=\"Desktop\"\n"));
        assertNull(desktopDir("XDG_DESKTOP_DIR=\"\"\n"));
    }
    
    @Test
    void userDirsFileLoaderFallsBackToTheHomeConfigFolder() throws Exception
    {
        byte[] content = "XDG_DESKTOP_DIR=\"/d\"\n".getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(temp.resolve(".config"));
        Files.write(temp.resolve(".config/user-dirs.dirs"), content);
        Installer.UserDirsFileLoader loader = new Installer.UserDirsFileLoader();
        
        // The file is found via home/.config when the first argument is null or empty, and via the
        // first argument directly otherwise; a trailing slash on either path is tolerated.
        assertArrayEquals(content, loader.loadUserDirsFile(null, temp.toString()));
        assertArrayEquals(content, loader.loadUserDirsFile("", temp + "/"));
        assertArrayEquals(content, loader.loadUserDirsFile(temp + "/.config", null));
        assertArrayEquals(content, loader.loadUserDirsFile(temp + "/.config/", null));
    }
}
