/*
 * Installs a server package on Linux from the command line. main parses two arguments into Options
 * and builds an Installation with only Options injected; every other step uses its default class.
 * run then calls the steps in a fixed order: argument check, extraction of the files listed in
 * digests.txt, base.xml, shutdown.xml, index.html, startup.sh and shutdown.sh, and finally a
 * desktop shortcut. Every step receives the same FileOpener and Logger. A failing step returns
 * false and leaves a numeric code in the static exitCode, which run overwrites with its own code
 * and main uses as the process exit status.
 */
package inst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;

/*
    本类的代码为linux安装程序的代码。
    
    安装程序把安装包内的original_files资源（按digests.txt文件列出的路径）释放到安装目录，
    在<instPath>/config目录写入base.xml、shutdown.xml配置文件，在<instPath>/documentRoot目录
    写入index.html页面，并在安装目录创建startup.sh、shutdown.sh脚本，
    在user-dirs.dirs文件说明的桌面目录创建启动startup.sh的<VERSION>.desktop快捷方式。
    
    各个功能由接口定义，Installation类使用依赖注入的方式保存各种功能类对象，
    未注入的功能使用默认实现。程序从main方法开始运行。
*/

public class Installer
{
    /**
     * Receives every progress and error message. Installation passes one instance to all steps;
     * ConsoleLogger is the default.
     */
    public interface Logger
    {
        public abstract void info(String message);
        
        public abstract void error(String message);
    }
    
    /**
     * run calls this first. A false result stops the installation before any file is written, and
     * run then sets exitCode to 9010.
     */
    public interface PreChecker
    {
        /*
            <argument>参数是否有效，如果有效返回true，否则返回false
            
            @param isWindows 运行程序的操作系统是否是Windows操作系统
            @param options 命令行解析后得到的选项
            @param directoryChecker 目录检查者
            @param logger  日志记录器
        */
        
        public abstract boolean check(
            boolean isWindows,Options options, DirectoryChecker directoryChecker,Logger logger
        );
    }
    
    //Options类含有本程序的选项配置
    public static class Options
    {
        //安装目录
        public final String instPath;
        
        //可执行程序java的绝对路径
        public final String javaProgPath;
        
        //是否是帮助命令
        public final boolean help;
        
        /**
         * Scans every argument in turn. Unknown arguments are ignored, and a later --InstPath= or
         * --JavaProgPath= replaces an earlier one. A prefix with nothing after it, such as
         * "--InstPath=", fails the length test, so the field stays null.
         */
        public Options(String args[])
        {
            String instPath = null;
            String javaProgPath = null;
            boolean help = false;
            
            for(String arg:args)
            {   
                String instPathPrefix = INST_PATH_ARG + "=";
                String javaProgPathPrefix = JAVA_PROG_PATH_ARG + "=";
                
                if (arg.startsWith(instPathPrefix) && arg.length() > instPathPrefix.length()) // InstPath
                {
                    instPath = arg.substring(instPathPrefix.length());
                    
                    // Removes one trailing separator so joins like instPath + '/' + "config" do
                    // not double it. Example: "--InstPath=/opt/qhs/" gives "/opt/qhs".
                    // "--InstPath=/" gives the empty string, and later joins still work because
                    // each one adds its own leading separator, giving "/config".
                    if (instPath.charAt(instPath.length() - 1) == java.io.File.separatorChar)
                    {
                        instPath = instPath.substring(0, instPath.length() - 1);
                    }
                }
                else if (arg.startsWith(javaProgPathPrefix) && arg.length() > javaProgPathPrefix.length()) // JavaProgPath
                {
                    javaProgPath = arg.substring(javaProgPathPrefix.length());
                }
                else if (arg.equals(HELP_ARG))
                {
                    // Only an argument exactly equal to HELP_ARG counts; "--Help=1" is ignored.
                    help = true;
                }
            }
            
            this.instPath = instPath;
            this.javaProgPath = javaProgPath;
            this.help = help;
        }
    }
    
    //ArgumentPreChecker类用于检查<argument>参数
    public static class ArgumentPreChecker implements PreChecker
    {
        /*
            <argument>参数是否有效，如果有效返回true，否则返回false
            
            @param isWindows 运行程序的操作系统是否是Windows操作系统
            @param options 命令行解析后得到的选项
            @param directoryChecker 目录检查者
            @param logger  日志记录器
        */
        
        @Override
        public boolean check(
            boolean isWindows,Options options,DirectoryChecker directoryChecker,Logger logger
        )
        {
            // Clears the shared exitCode so a code from an earlier step cannot survive a passing
            // check. Each failing branch below sets its own code.
            resetExitCode();
            
            // A help request is treated as a failed check, so nothing is installed. run then
            // replaces 1010 with 9010.
            if (options.help == true)
            {
                logger.info("命令格式:");
                logger.info(
                    "java -jar qhs3.3-inst.jar " + INST_PATH_ARG + "=安装目录" + " " +
                    JAVA_PROG_PATH_ARG + "=可执行程序java的绝对路径"
                );
                
                exitCode = 1010;
                return false;
            }
            
            //检查<instPath>是否为一个目录
            String path = options.instPath;
            
            if (path == null)
            {
                logger.error("未使用" + INST_PATH_ARG + "参数说明安装目录。");
                exitCode = 1020;
                
                return false;
            }
            else if (path.length() == 0) // <instPath>为空
            {
                // Only the local copy changes: options.instPath stays empty, which later joins
                // treat as the root. On Windows the empty path goes to ensureDirectory unchanged.
                if (isWindows == false) // 若<instPath>为空，且该程序运行在类UNIX系统下，就把<instPath>改成 /
                {
                    path = "/";
                }
            }
            
            // Creates the install directory if it is missing; an existing path must be a writable
            // directory. The checker sets its own 20xx code, which 1030 replaces here.
            if (directoryChecker.ensureDirectory(path,logger) == false)
            {
                exitCode = 1030;
                return false;
            }
            
            /*
                 检查<javaProgPath>是否为一个文件，且可执行。
            */
            if (isWindows == false)
            {
                // The java path is required only on non-Windows hosts, and it is later written
                // verbatim into both scripts. The checks run in order (exists, regular file,
                // executable), so each failure gets its own code: 1080, 1090 or 1100.
                String javaProgPath = options.javaProgPath;
                
                if (javaProgPath == null)
                {
                    logger.error("未使用" + JAVA_PROG_PATH_ARG + "参数说明可执行程序java的绝对路径。");
                    exitCode = 1070;
                    
                    return false;
                }
                else
                {
                    File file = new File(javaProgPath);
                    
                    if (file.exists() == false)
                    {
                        logger.error("“" + javaProgPath + "”文件不存在。");
                        exitCode = 1080;
                        
                        return false;
                    }
                    else if (file.isFile() == false)
                    {
                        logger.error("“" + javaProgPath + "”不是一个文件。");
                        exitCode = 1090;
                        
                        return false;
                    }
                    else if (file.canExecute() == false)
                    {
                        logger.error("“" + javaProgPath + "”文件不可执行。");
                        exitCode = 1100;
                        
                        return false;
                    }
                }
            }
            
            return true;
        }
    }
    
    /**
     * Writes both levels to standard output. Errors differ only by a fixed prefix, so messages
     * from all steps appear in one stream, in call order.
     */
    public static class ConsoleLogger implements Logger
    {
        @Override
        public void info(String message)
        {
            System.out.println(message);
        }
    
        @Override
        public void error(String message)
        {
            System.out.println("错误：" + message);
        }
    }
    
    /**
     * true means the path now exists as a directory the installer may use. Used by the argument
     * check and by DirectoryListChecker.
     */
    public static interface DirectoryChecker
    {
        public abstract boolean ensureDirectory(String path,Logger logger);
    }
    
    public static class DirectoryEnsurer implements DirectoryChecker
    {
        @Override
        public boolean ensureDirectory(String path,Logger logger)
        {
            // Clears the shared code. Each of the three failures below sets a distinct 20xx value.
            resetExitCode();
            
            File file = new File(path);
            
            // A missing path is created together with all missing parents. mkdirs returning false
            // covers both denied permission and a file in the way. A freshly created directory is
            // accepted without the writability test that existing ones get.
            if (file.exists() == false)
            {
                if (file.mkdirs() == false)
                {
                    logger.error("不能创建“" + path + "”目录。");
                    exitCode = 2010;
                    
                    return false;
                }
            }
            else if (file.isDirectory() == false)
            {
                logger.error("“" + path + "”不是目录。");
                exitCode = 2020;
                
                return false;
            }
            else if (file.canWrite() == false)
            {
                logger.error("“" + path + "”目录不可写。");
                exitCode = 2030;
                
                return false;
            }
            
            return true;
        }
    }
    
    public static interface MultiDirectoryChecker
    {
        public abstract boolean checkDirectories
            (DirectoryChecker directoryChecker,String baseDir,String dirs[],Logger logger);
    }
    
    /**
     * The checker's own 20xx code is overwritten with 3010 or 3020, depending on whether the base
     * or a listed directory failed.
     */
    public static class DirectoryListChecker implements MultiDirectoryChecker
    {
        @Override
        public boolean checkDirectories
            (DirectoryChecker directoryChecker,String baseDir,String dirs[],Logger logger)
        {
            resetExitCode();
            
            // The base is ensured first; if it fails, none of the listed directories is touched.
            if (directoryChecker.ensureDirectory(baseDir,logger) == false) // 若<baseDir>不能确保为可写目录
            {
                exitCode = 3010;
                return false;
            }
            
            //若目录列表中的任一路径不能确保为可写目录
            for(String dir:dirs)
            {
                // Stops at the first listed path that cannot be ensured; earlier ones stay
                // created. An empty array leaves the base as the only check.
                if (directoryChecker.ensureDirectory(dir, logger) == false)
                {
                    exitCode = 3020;
                    return false;
                }
            }
            
            return true;
        }
    }
    
    /*
        从字符串末尾往前查，跳过所有0字符：遇到下划线或者到达字符串开头时返回true，
        遇到其它字符时返回false。
    */
    public static boolean isUnderscoreOrZeroSuffix(String str)
    {
        // Examples: "v_00" skips two zeros, meets '_' and returns true. "v10" meets '1' after one
        // zero and returns false. "000" and "" run off the start and return true.
        int i = str.length() - 1;
        
        while (i >= 0)
        {
            char c = str.charAt(i);
            
            if (c == '_') return true; // 下划线
            else if (c == '0') --i; // 0字符
            else return false;
        }
        
        // Reached only when the string is empty or consists entirely of '0' characters.
        return true;
    }
    
    // 包装实际的输出流
    public static class FileOutput implements OutputFile
    {
        private final String path;
        private final FileOutputStream stream;
        /**
         * Set through setErrorMessage; while null, write logs a default message that names the
         * path.
         */
        private String errorMessage = null;
        
        // 不能创建或者打开文件时抛出异常
        public FileOutput(String path) throws Exception
        {
            this.path = path;
            // FileOutputStream creates the file or truncates an existing one, so opening a path
            // again replaces its contents. A missing parent directory or denied access makes this
            // constructor throw.
            this.stream = new FileOutputStream(path);
        }
        
        @Override
        public boolean write(byte[] content,Logger logger)
        {
            try
            {
                // The whole array goes out in one call. Any exception, including one caused by a
                // null array, is logged and turned into false; the stream stays open for close.
                stream.write(content);
            }
            catch(Exception e)
            {   
                logger.error(errorMessage != null ? errorMessage : "不能写入到“" + path + "”文件。");
                
                return false;
            }
            
            return true;
        }
        
        @Override
        public void close()
        {
            try
            {
                // Every writer calls this from a finally block. Swallowing the exception keeps a
                // close failure from replacing the write result.
                stream.close();
            }
            catch(Exception e)
            {
            //关闭文件时忽略异常，不报错
            }
        }
        
        @Override
        public void setErrorMessage(String errorMessage)
        {
            this.errorMessage = errorMessage;
        }
    }
    
    public static interface FileOpener
    {
        /*
            创建“路径”参数所在的目录及文件，返回该文件的输出对象；若出错则记录错误消息并返回null。
        */
        public abstract OutputFile open(String path,Logger logger);
        
        /*
            设置open方法出错时记录的错误消息，message为null时使用默认的错误消息。
        */
        public void setErrorMessage(String message);
    }
    
    public static interface OutputFile
    {
        /*
            写入数据，若出错则记录错误消息并返回false
        */
        public abstract boolean write(byte[] content,Logger logger);
    
        /*
             关闭文件时忽略异常，不报错
        */
        public abstract void close();
        
        /*
            设置write方法出错时记录的错误消息，message为null时使用默认的错误消息。
        */
        public void setErrorMessage(String message);
    }
    
    public static class DefaultFileOpener implements FileOpener
    {
        /**
         * The message persists across calls until it is changed. Installation passes one opener to
         * every step, so each writer sets the message before calling open.
         */
        private String errorMessage = null;
        
        @Override
        public OutputFile open(String path,Logger logger)
        {
            try
            {
                // Example: "/opt/qhs/config/base.xml" gives the index of the last '/', so
                // "/opt/qhs/config" is created along with any missing parents. createDirectories
                // does nothing for directories that already exist.
                int index = path.lastIndexOf(java.io.File.separatorChar);
                
                // A path ending in the separator skips directory creation; opening it then fails
                // in the FileOutput constructor, and the catch reports it.
                if (index < path.length() - 1) // 路径不以分隔符结尾
                {
                    String dir = path.substring(0,index); // 根据文件路径得到需要创建的目录路径
                    Files.createDirectories(Paths.get(dir)); // 创建目录
                }
    
                return new FileOutput(path); // 打开创建的文件
            }
            catch(Exception e)
            {
                logger.error(errorMessage != null ? errorMessage : "不能创建" + path + "文件。"); // 创建文件出错
                return null;
            }
        }
        
        @Override
        public void setErrorMessage(String errorMessage)
        {
            this.errorMessage = errorMessage;
        }
    }
    
    /**
     * run passes <instPath>/config/base.xml, <instPath>/documentRoot and
     * <instPath>/sslFiles/httpServer.ks.
     */
    public static interface BaseConfigWriter
    {   
        public abstract boolean writeBaseConfig(
            String configFilePath,// base.xml文件的路径
            FileOpener fileOpener, // 文件打开者
            String documentRoot, // qhs程序的“文档根目录”的目录路径
            String keyStorePath, // 服务器套接字连接的密钥库文件的路径
            String keyStorePassword,// 密钥库文件的密码
            Logger logger // 日志记录器
        );
    }
    
    /*
        返回本安装程序安装后生成的config目录内部的base.xml配置文件的内容
        @param documentRoot 文档根目录
        @param keyStorePath 密钥库文件的路径
        @param keyStorePassword 密钥库文件的密码
        @return base.xml文件的内容
    */
    public static String buildBaseConfigXml(String documentRoot,String keyStorePath,String keyStorePassword)
    {
        // Returns a fixed document with CRLF line ends; only the three arguments and the log file
        // path vary. The arguments are placed between their tags exactly as given.
        StringBuilder builder = new StringBuilder();
        
        // The LogFile value is fixed when this method runs, from the user.home property of the
        // installing process; home "/home/u" gives "/home/u/qhs-log.txt". The port numbers are int
        // literals concatenated into the text.
        builder.append(
            "<!--\r\n" +
            "    本文件存放基本配置。基本配置说明的缓存区尺寸、部件长度的默认单位为字节。\r\n" +
            "-->\r\n" +
            "\r\n" +
            "<Config>\r\n" +
            "   <!--DocumentRoot元素值说明文档根目录-->\r\n" +
            "   <DocumentRoot>" + documentRoot +"</DocumentRoot>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       SingleThreadModel元素值说明qhs是否以单线程模型运行。\r\n" +
            "       SingleThreadModel元素值等于true表示qhs以单线程模型运行。在单线程模型，qhs把所有事务(例如：\r\n" +
            "       接收http请求、分析http请求、构建http答复、发送http答复、URL重写、调用服务模块等等)放在同\r\n" +
            "       一个线程执行。在单线程模型，在qhs运行的过程中，只要用户代码及其引用的jar包不直接或者间接地另\r\n" +
            "       创建线程，就可以避免出现线程安全、线程DeadLock等各种线程问题。另外，在单线程模型，因为不出现\r\n" +
            "       线程锁的竞争调用，qhs的运行速度得到大幅提升。\r\n" +
            "\r\n" +
            "       SingleThreadModel元素值等于false表示qhs以多线程模型运行。\r\n" +
            "\r\n" +
            "       单线程模型只存在于付费的qhs实例，免费的qhs实例不具有单线程模型。\r\n" +
            "   -->\r\n" +
            "   <SingleThreadModel>false</SingleThreadModel>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       ConcurrentStreamMaxCount元素值说明交错传输的流的允许最大个数。\r\n" + 
            "       http2协议规定，允许多个流(Stream)交错在一起并传输给对方。传输数据给qhs时，如果交错在一起的流的个数\r\n" +
            "       大于ConcurrentStreamMaxCount元素值，qhs就关闭连接。或者，对于一个连接，如果qhs同时连续处理的http\r\n" +
            "       请求次数等于ConcurrentStreamMaxCount元素值，qhs就关闭连接。\r\n" +
            "\r\n" +
            "       ConcurrentStreamMaxCount元素值也提示了qhs在一个http处理线程创建相应个数的缓存区用于存放http请求(1个\r\n" +
            "       最初形态的http请求由1个HeaderBlock部件以及1个可选的PayloadBody部件组成，两者尺寸的配置见下面的HTTPRequest\r\n" +
            "       元素），例如：ConcurrentStreamMaxCount元素值等于7，qhs在一个http处理线程创建7个用于存放HeaderBlock部件\r\n" +
            "       的缓存区以及7个用于存放PayloadBody部件的缓存区。\r\n" +
            "\r\n" +
            "       注意：ConcurrentStreamMaxCount元素值不是用于设置SETTINGS帧内部的SETTINGS_MAX_CONCURRENT_STREAMS参数值。\r\n" +
            "   -->\r\n" +
            "   <ConcurrentStreamMaxCount>5</ConcurrentStreamMaxCount>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       ThreadCount元素值说明要创建的http处理线程的个数。一个http处理线程负责\r\n" +
            "       接收http请求、分析http请求、构建http答复、发送http答复、调用HTTP服务模块、调用WS服务模块等事务。\r\n" +
            "       只有SingleThreadModel元素值等于false，ThreadCount元素值才有效。\r\n" +
            "   -->\r\n" +
            "   <ThreadCount>3</ThreadCount>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       RequestDynamicTable元素用于设置存放请求头域(request header field)的动态表(简称为请求动态表)。\r\n" +
            "   -->\r\n" +
            "   <RequestDynamicTable>\r\n" +
            "      <!--\r\n" +
            "          MaxSize元素值说明请求动态表的允许最大尺寸。\r\n" +
            "          请求动态表的尺寸由浏览器等客户端发起并确定。如果客户端要求请求动态表的尺寸大于MaxSize元素值，\r\n" +
            "          qhs就关闭连接。一个请求动态表与一个连接绑定。如果连接并发数为1234，则意味着要创建\r\n" +
            "          为1234，则意味着要创建1234个请求动态表。创建1234个请求动态表的内存使用量是比较可观的，因此，\r\n" +
            "          需要谨慎设置MaxSize元素值。\r\n" +
            "      -->\r\n" +
            "      <MaxSize>4k</MaxSize>\r\n" +
            "\r\n" +
            "      <!--\r\n" +
            "          HeaderMaxCount元素值说明存放在请求动态表内部的请求头域的允许最大个数。\r\n" +
            "          下面的126等于(1024*4/(1+32)+2)取整值。\r\n" +
            "      -->\r\n" +
            "      <HeaderMaxCount>126</HeaderMaxCount>\r\n" +
            "   </RequestDynamicTable>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       ResponseDynamicTable元素用于设置存放答复头域(response header field)的动态表(简称为答复动态表)。\r\n" +
            "   -->\r\n" +
            "   <ResponseDynamicTable>\r\n" +
            "      <!--\r\n" +
            "          MaxSize元素值说明答复动态表的允许最大尺寸。\r\n" +
            "          答复动态表的尺寸由qhs发起并确定。一个答复动态表与一个连接绑定。如果连接并发数(见ConnectionM\r\n" +
            "          axCount元素值)为3259，则意味着要创建3259个答复动态表。创建3259个答复动态表的内存使用量是比较\r\n" +
            "          可观的，因此，需要谨慎设置MaxSize元素值。\r\n" +
            "      -->\r\n" +
            "      <MaxSize>4k</MaxSize>\r\n" +
            "\r\n" +
            "      <!--\r\n" +
            "          HeaderMaxCount元素值说明存放在答复动态表内部的答复头域的允许最大个数。\r\n" +
            "          下面的126等于(1024*4/(1+32)+2)取整值。\r\n" +
            "      -->\r\n" +
            "      <HeaderMaxCount>126</HeaderMaxCount>\r\n" +
            "   </ResponseDynamicTable>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       ReceivingFrameMaxSize元素值用于设置qhs接收数据帧的允许最大尺寸。\r\n" +
            "       在http连接建立初期，qhs在发送给浏览器的SETTINGS帧的内部增加SETTINGS_MAX_FRAME_SIZE参数，\r\n" +
            "       SETTINGS_MAX_FRAME_SIZE参数的值设置为ReceivingFrameMaxSize元素值。这样，\r\n" +
            "       提示了浏览器把发送给qhs的数据帧的尺寸限定在1至ReceivingFrameMaxSize元素值之间。\r\n" +
            "       不同的浏览器对SETTINGS_MAX_FRAME_SIZE参数值有不同的要求，例如:\r\n" +
            "       Firefox58浏览器要求SETTINGS_MAX_FRAME_SIZE参数值必须等于或大于16k，否则，关闭连接。\r\n" +
            "   -->\r\n" +
            "   <ReceivingFrameMaxSize>16k</ReceivingFrameMaxSize>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       SendingFrameMaxSize元素值用于尝试确定qhs发送给浏览器的数据帧的允许最大尺寸。\r\n" +
            "       qhs确定发送帧的允许最大尺寸的过程：\r\n" +
            "       (1)、在http连接建立初期，如果浏览器发送给qhs的SETTINGS帧包含有SETTINGS_MAX_FRAME_SIZE参数，\r\n" +
            "            qhs就确定SETTINGS_MAX_FRAME_SIZE参数值作为发送帧的允许最大尺寸。\r\n" +
            "       (2)、在http连接建立初期，如果浏览器发送给qhs的SETTINGS帧不包含有SETTINGS_MAX_FRAME_SIZE参数，\r\n" +
            "            qhs就确定SendingFrameMaxSize元素值作为发送帧的允许最大尺寸。\r\n" +
            "\r\n" +
            "   -->\r\n" +
            "   <SendingFrameMaxSize>16k</SendingFrameMaxSize>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       SystemTray元素值说明是否在桌面创建系统驻留图标。\r\n" +
            "       在桌面创建系统驻留图标的情况只适合于旧操作系统桌面（如：UbuntuKylin16、CentOS6-GNOME桌面）,\r\n" +
            "       而不适合于最新的操作系统桌面（如：UbuntuKylin18、CentOS7-GNOME桌面、CentOS8-GNOME桌面），\r\n" +
            "       因为JDK11不适应最新的操作系统桌面。\r\n" +
            "   -->\r\n" +
            "   <SystemTray>false</SystemTray>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       ServerSocket元素说明要创建的服务器套接字，服务器套接字用于接收http连接。\r\n" +
            "       这里的服务器套接字接收的http连接与客户端进行明文通信(没有TLS加密解密操作)。\r\n" +
            "       ServerSocket元素及其包含的内容是可以复制的。复制后的ServerSocket元素内部的Address、Port等\r\n" +
            "       子元素应说明不同的地址、端口号。\r\n" +
            "\r\n" +
            "       本元素启动的网络功能只存在于付费的qhs实例而不存在于免费的qhs实例。\r\n" +
            "   -->\r\n" +
            "   <ServerSocket>\r\n" +
            "      <!--Created元素值说明是否创建服务器套接字。-->\r\n" +
            "      <Created>false</Created>\r\n" +
            "      <!--Address元素值说明服务器套接字要绑定(bind)的网卡地址。-->\r\n" +
            "      <Address>127.0.0.1</Address>\r\n" +
            "      <!--Port元素值说明服务器套接字要绑定的端口号。-->\r\n" +
            "      <Port>" + 9000 + "</Port>\r\n" +
            "      <!--Backlog元素值说明正在排队的、有待服务器套接字接收的连接的允许最大个数。-->\r\n" +
            "      <Backlog>200</Backlog>\r\n" +
            "      <!--Block元素值说明是否对http连接设置为阻塞型。-->\r\n" +
            "      <Block>true</Block>\r\n" +
            "      <!--Timeout元素值说明http连接的接收超时（单位为毫秒）。-->\r\n" +
            "      <Timeout>200</Timeout>\r\n" +
            "      <!--\r\n" +
            "          SleepTime元素值说明http连接的最长睡眠时间（单位为毫秒）。超过最长睡眠时间，qhs就关闭http连接。\r\n" +
            "          有两种情况让http连接进入睡眠：\r\n" +
            "          (1)、服务器套接字接收了来客户端的http连接后，qhs不能从http连接上接收http请求，http连接就立即进入睡眠。\r\n" +
            "          (2)、qhs在连接上发送http答复以后，不能从连接上接收http请求，连接就立即进入睡眠。\r\n" +
            "      -->\r\n" +
            "      <SleepTime>300000</SleepTime>\r\n" +
            "      <!--ConnectionMaxCount元素值说明服务器套接字接收的http连接的允许最大个数(即http连接的最大并发数)。-->\r\n" +
            "      <ConnectionMaxCount>30</ConnectionMaxCount>\r\n" +
            "      <!--RequestMaxTimes元素值说明一个http连接接收http请求的允许最大次数。-->\r\n" +
            "      <RequestMaxTimes>100</RequestMaxTimes>\r\n" +
            "   </ServerSocket>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       SSLServerSocket元素说明要创建的、使用TLS协议的服务器套接字，服务器套接字用于接收（来自浏览器的）http连接。\r\n" +
            "       SSLServerSocket元素及其包含的内容是可以复制的。复制后的SSLServerSocket元素内部的Address、Port等\r\n" +
            "       子元素应说明不同的地址、端口号。\r\n" +
            "   -->\r\n" +
            "   <SSLServerSocket>\r\n" +
            "      <!--Created元素值说明是否创建服务器套接字。-->\r\n" +
            "      <Created>true</Created>\r\n" +
            "      <!--Address元素值说明服务器套接字要绑定的网卡地址。-->\r\n" +
            "      <Address>127.0.0.1</Address>\r\n" +
            "      <!--Port元素值说明服务器套接字要绑定的端口号。-->\r\n" +
            "      <Port>" + 10000 + "</Port>\r\n" +
            "      <!--Backlog元素值说明正在排队的、有待服务器套接字接收的连接的允许最大个数。-->\r\n" +
            "      <Backlog>200</Backlog>\r\n" +
            "      <!--Block元素值说明是否对http连接设置为阻塞型。-->\r\n" +
            "      <Block>true</Block>\r\n" +
            "      <!--Timeout元素值说明连接的接收超时（单位为毫秒）。-->\r\n" +
            "      <Timeout>200</Timeout>\r\n" +
            "      <!--SleepTime元素值说明连接的最长睡眠时间。其余的说明见上面的关于“ServerSocket > SleepTime”元素的说明。-->\r\n" +
            "      <SleepTime>300000</SleepTime>\r\n" +
            "      <!--KeyStore元素值说明密钥库(keystore)文件的路径。-->\r\n" +
            "      <KeyStore>" + keyStorePath + "</KeyStore>\r\n" +
            "      <!--Password元素值说明解密密钥库文件的密码。-->\r\n" +
            "      <Password>" + keyStorePassword + "</Password>\r\n" +
            "      <!--AuthClient元素值说明是否要验证客户端的身份。-->\r\n" +
            "      <AuthClient>false</AuthClient>\r\n" +
            "      <!--ConnectionMaxCount元素值说明服务器套接字接收的http连接的允许最大个数(即http连接的最大并发数)。-->\r\n" +
            "      <ConnectionMaxCount>30</ConnectionMaxCount>\r\n" +
            "      <!--RequestMaxTimes元素值说明一个http连接接收http请求的允许最大次数。-->\r\n" +
            "      <RequestMaxTimes>100</RequestMaxTimes>\r\n" +
            "   </SSLServerSocket>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       HTTPRequest元素设置http请求的允许最大尺寸。\r\n" +
            "       1个http请求的最初形态由1个HeaderBlock部件以及1个可选的PayloadBody部件组成。\r\n" +
            "\r\n" +
            "       HTTPRequest元素的子元素值是内存敏感的，例如:\r\n" +
            "       (1)、ConcurrentStreamMaxCount元素值等于8。\r\n" +
            "       (2)、ThreadCount元素值等于5。\r\n" +
            "       (3)、HeaderBlockBufferSize元素值等于9k。\r\n" +
            "       (4)、PayloadBodyBufferSize元素值等于10k。\r\n" +
            "       qhs创建40(40=8*5)个缓存区，每个缓存区的尺寸等于9k个字节，每个缓存区用于存放1个HeaderBlock部件。\r\n" +
            "       qhs创建40(40=8*5)个缓存区，每个缓存区的尺寸等于10k个字节，每个缓存区用于存放1个PayloadBody部件。\r\n" +
            "       要是在启动qhs时抛出OutOfMemory异常，需要在startup.sh脚本增加-Xms等JVM运行选项并重新启动qhs。\r\n" +
            "   -->\r\n" +
            "   <HTTPRequest>\r\n" +
            "      <!--\r\n" +
            "          HeaderBlockBufferSize元素值说明存放HeaderBlock部件的缓存区的尺寸。\r\n" +
            "          HeaderBlock部件由一个以上的http请求头域构成。\r\n" +
            "      -->\r\n" +
            "      <HeaderBlockBufferSize>8k</HeaderBlockBufferSize>\r\n" +
            "      <!--\r\n" +
            "          PayloadBodyBufferSize元素值说明存放http请求的PayloadBody部件的缓存区尺寸。\r\n" +
            "          同时，PayloadBodyBufferSize元素值也用于说明存放WebSocket帧的缓存区尺寸。\r\n" +
            "      -->\r\n" +
            "      <PayloadBodyBufferSize>10k</PayloadBodyBufferSize>\r\n" +
            "   </HTTPRequest>\r\n" +
            "\r\n" +
            "   <!--URIParser元素用于配置URI分析器。URI分析器既用于分析http请求内部的请求URI（Request-URI），也用于URL重写。-->\r\n" +
            "   <URIParser>\r\n" +
            "      <!--\r\n" +
            "          PathMaxLength元素值说明URI分析器能够容纳的、未转义（unescaped）的path部件的允许最大长度。\r\n" +
            "          URI、URL（URL是URI的子集）的内部可选的包含有path部件。\r\n" +
            "      -->\r\n" +
            "      <PathMaxLength>200</PathMaxLength>\r\n" +
            "      <!--\r\n" +
            "          QueryMaxLength元素值说明URI分析器能够容纳的、已转义(escaped)的query部件的允许最大长度，长度值的后缀有“k”、“m”。\r\n" +
            "          URI、URL的内部可选的包含有query部件。\r\n" +
            "      -->\r\n" +
            "      <QueryMaxLength>80</QueryMaxLength>\r\n" +
            "   </URIParser>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       LogFile元素值说明存放日志信息的文件（简称为log文件）的路径。\r\n" +
            "       qhs尝试把各种配置、启动错误等信息写入到log文件。\r\n" +
            "   -->\r\n" +
            "   <LogFile>" + System.getProperty("user.home") + java.io.File.separatorChar + "qhs-log.txt" + "</LogFile>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       LicenseServer元素值说明lcs(即许可证服务器)的运行地址。本元素启动的网络功能只存在于付费的qhs实例而不存在于免费的qhs实例。\r\n" +
            "       在付费的qhs实例，在qhs与cls的运行过程中，qhs与cls两者交换各种许可数据。\r\n" +
            "   -->\r\n" +
            "   <LicenseServer>\r\n" +
            "      <!--Enabled元素值说明qhs是否连接到lcs。-->\r\n" +
            "      <Enabled>true</Enabled>\r\n" +
            "      <!--Address元素值说明lcs运行所在的地址。-->\r\n" +
            "      <Address>127.0.0.1</Address>\r\n" +
            "      <!--Port元素值说明lcs运行时所绑定的端口。-->\r\n" +
            "      <Port>30000</Port>\r\n" +
            "   </LicenseServer>\r\n" +
            "\r\n" +
            "</Config>\r\n" +
            ""
        );
        
        return builder.toString();
    }
    
    public static class DefaultBaseConfigWriter implements BaseConfigWriter
    {
        public DefaultBaseConfigWriter()
        {
        }
    
        @Override
        public boolean writeBaseConfig(
            String configFilePath,FileOpener fileOpener,String documentRoot,
            String keyStorePath,String keyStorePassword,Logger logger
        )
        {
            // Clears the shared code. The opener's message is reset next because the same
            // FileOpener may still carry the text set by DefaultDesktopShortcutWriter.
            resetExitCode();
            
            // 使用默认的错误消息
            fileOpener.setErrorMessage(null);
            
            // file变量是输出目标文件的抽象表示对象
            OutputFile file = fileOpener.open(configFilePath,logger);
            
            // 打开文件出错
            if (file == null)
            {
                // The opener has already logged why the file could not be created; this step only
                // adds its code.
                exitCode = 4010;
                return false;
            }
    
            byte[] fileContent = null;
            
            try
            {   
                // getBytes("utf-8") does not fail in practice. If it did, fileContent would
                // stay null and write would fail.
                fileContent = buildBaseConfigXml(documentRoot,keyStorePath,keyStorePassword).getBytes("utf-8");
    
                // 在内容前面加上UTF-8的BOM
                byte[] tmp = new byte[fileContent.length + 3];
                
                // Copies the UTF-8 text to offset 3 so the three BOM bytes fill positions 0 to 2.
                // Example: 5000 text bytes give a 5003-byte array.
                System.arraycopy(fileContent,0,tmp,3,fileContent.length);
                
                tmp[0] = (byte)0xef; // 0xef是239的16进制表示
                tmp[1] = (byte)0xbb; // 0xbb是187的16进制表示
                tmp[2] = (byte)0xbf; // 0xbf是191的16进制表示
                
                fileContent = tmp;
            }
            catch(Exception e)
            {
            }
            
            // The finally block closes the file on both success and failure. close never throws,
            // so the write result alone decides the return value.
            try
            {
                boolean result = file.write(fileContent,logger);
            
                if (result == false)
                {
                    exitCode = 4020;
                    return false;
                }
            }
            finally
            {
                file.close();
            }
            
            return true;
        }
    }
    
    /**
     * run passes <instPath>/config/shutdown.xml and the raw install path, which appears in the
     * document's usage text.
     */
    public static interface ShutdownConfigWriter
    {
        public abstract boolean writeShutdownConfig(
            String configFilePath,FileOpener fileOpener,String instPath,Logger logger
        );
    }
    
    /*
        返回本安装程序安装后生成的config目录内部的shutdown.xml配置文件的内容
        @param instPath 安装目录
        @return 返回本安装程序安装后生成的config目录内部的shutdown配置文件的内容
    */
    public static String buildShutdownConfigXml(String instPath)
    {
        // Builds a fixed CRLF document. instPath appears only in the comment showing how to call
        // shutdown.sh: "/opt/qhs" yields "/opt/qhs/shutdown.sh". The Port element and the telnet
        // hint both use 15000, so the two must be changed together.
        StringBuilder builder = new StringBuilder();
        
        builder.append(
            "<Config>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "      Enabled元素值说明是否开通qhs的Shutdown功能，Shutdown功能用于终止qhs的运行。\r\n" +
            "   -->\r\n" +
            "   <Enabled>true</Enabled>\r\n" +
            "\r\n" +
            "   <!--\r\n" +
            "       Port元素值说明开通Shutdown功能时需要绑定的端口。如果Enabled值为true而且Port值为15000，\r\n" +
            "       在启动qhs的过程中，qhs创建服务器套接字并且把创建服务器套接字绑定到127.0.0.1:15000地址。\r\n" +
            "       用户可运行shutdown.sh脚本连接127.0.0.1:15000地址并且发送明文密码，从而终止qhs的运行。\r\n" +
            "       当然，用户也可以自主开发一个程序用于连接127.0.0.1:15000地址并且发送明文密码，从而终止qhs的运行。\r\n" +
            "       需要明确的是，Shutdown功能只接收本机程序发送的数据，而不接收网络上远程主机发送的数据。\r\n" +
            "   -->\r\n" +
            "   <Port>15000</Port>   \r\n" +
            "   \r\n" +
            "   <!--\r\n" +
            "       PasswordDigest元素值说明明文密码的消息摘要，消息摘要来自sha256sum命令输出的结果。如，\r\n" +
            "       在终端窗口输入以下命令：\r\n" +
            "       \r\n" +
            "       echo 123abc | sha256sum;\r\n" +
            "       1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d  -\r\n" +
            "       \r\n" +
            "       上面的123abc是明文密码，而1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d是消息摘要，\r\n" +
            "       PasswordDigest元素值可设置为1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d，\r\n" +
            "       PasswordDigest元素值的长度必须等于或大于20，如：1b8e84ccf80aae39e1ca。需要终止qhs的运行时，\r\n" +
            "       可以在终端窗口运行shutdown.sh脚本并且把123abc作为参数： \r\n" +
            "      \r\n" +
            "      " + instPath + java.io.File.separatorChar + "shutdown.sh 123abc;\r\n" +
            "      \r\n" + 
            "       也可以在终端窗口输入以下telnet命令以后再输入123abc并按回车键：\r\n" +
            "       \r\n" +
            "       telnet 127.0.0.1 " + 15000 + ";    \r\n" +
            "   -->\r\n" +
            "   <PasswordDigest>1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d</PasswordDigest>\r\n" +
            "</Config>\r\n"
        );
        
        return builder.toString();
    }
    
    /*
        创建用于终止qhs的配置文件
    */
    public static class DefaultShutdownConfigWriter implements ShutdownConfigWriter
    {
        @Override
        public boolean writeShutdownConfig(
            String configFilePath,FileOpener fileOpener,String instPath,Logger logger
        )
        {
            // Follows the same sequence as the base.xml writer: reset code, reset opener message,
            // open, encode with a leading BOM, write, close. The failure codes are 10010 and
            // 10020.
            resetExitCode();
            
            // 使用默认的错误消息
            fileOpener.setErrorMessage(null);
            
            // file变量是输出目标文件的抽象表示对象
            OutputFile file = fileOpener.open(configFilePath,logger);
            
            // 文件打开失败
            if (file == null)
            {   
                exitCode = 10010;
                return false;
            }
            
            byte[] fileContent = null;
            
            try
            {
                // Same layout as base.xml: the text is shifted by three bytes and the BOM fills
                // the front.
                fileContent = buildShutdownConfigXml(instPath).getBytes("utf-8");
                
                // 在内容前面加上UTF-8的BOM
                byte[] tmp = new byte[fileContent.length + 3];
                
                System.arraycopy(fileContent,0,tmp,3,fileContent.length);
                
                tmp[0] = (byte)0xef;
                tmp[1] = (byte)0xbb;
                tmp[2] = (byte)0xbf;
                
                fileContent = tmp;
            }
            catch(Exception e)
            {
            }
            
            try
            {
                boolean result = file.write(fileContent,logger);
            
                if (result == false)
                {
                    exitCode = 10020;
                    return false;
                }
            }
            finally
            {
                file.close();
            }
            
            return true;
        }
    }
    
    public static interface IndexPageWriter
    {
        public abstract boolean writeIndexPage(
            String instPath,
            String documentRoot,
            FileOpener fileOpener,
            Logger logger
        );
    }
    
    /*
        在文档根目录创建index.html测试页面文件
    */
    public static class DefaultIndexPageWriter implements IndexPageWriter
    {
        public DefaultIndexPageWriter()
        {
        }
    
        @Override
        public boolean writeIndexPage(
            String instPath,
            String documentRoot,
            FileOpener fileOpener,
            Logger logger
        )
        {
            // Unlike the two XML writers, this adds no BOM; the page's meta tag declares UTF-8.
            resetExitCode();
            
            // 使用默认的错误消息
            fileOpener.setErrorMessage(null);
            
            // Example: documentRoot "/opt/qhs/documentRoot" gives
            // "/opt/qhs/documentRoot/index.html". The opener creates documentRoot if extraction
            // did not.
            String path = documentRoot + java.io.File.separatorChar + "index.html";
            
            // file变量是输出目标文件的抽象表示对象
            OutputFile file = fileOpener.open(path,logger);
            
            // 打开文件出错
            if (file == null)
            {
                exitCode = 10110;
                return false;
            }
    
            byte[] fileContent = null;
            
            try
            {
                StringBuilder builder = new StringBuilder();
                
                // instPath is embedded in the page text, so the page names the config directory of
                // this installation.
                builder.append(
                    "<html>\r\n" +
                    "  <head>\r\n" +
                    "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n" +
                    "  </head>\r\n" +
                    "  <body>\r\n" +
                    "    <p><h1>你好，浏览器成功发送http请求给qhs。</h1></p>\r\n" +
                    "    <p>\r\n" +
                    "      <samp>\r\n" +
                    "       你可以更改" + instPath + java.io.File.separatorChar + "config目录内部的配置文件后再启动qhs。" +
                    "配置文件内部有比较多的注释，你需要耐心仔细阅读。" +
                    "\r\n" +
                    "      </samp>" +"\r\n" +
                    "    </p>" +"\r\n" +
                    "  </body>" +"\r\n" +
                    "</html>" +"\r\n" +
                    ""
                );
                
                fileContent = builder.toString().getBytes("utf-8");
            }
            catch(Exception e)
            {
            }
            
            try
            {
                boolean result = file.write(fileContent,logger);
                
                if (result == false)
                {
                    // Reached after FileOutput has logged the write error.
                    exitCode = 10120;
                    return false;
                }
            }
            finally
            {
                file.close();
            }
            
            return true;
        }
    }
    
    public static byte[] readFileBytes(String path)
    {
        try
        {
            // Reads the whole file into memory at once. Any exception, such as a missing file or
            // denied access, becomes null, which DesktopDirParser treats as no desktop directory.
            return Files.readAllBytes(Paths.get(path));
        }
        catch(Exception e)
        {
            //读取文件出现异常（例如：文件不存在），返回null值
            return null;
        }
    }
    
    /*
        读取user-dirs.dirs文件的内容，user-dirs.dirs文件记录有XDG_DESKTOP_DIR等用户目录的定义。
    */
    public static interface UserDirsLoader
    {   
        /*
            <configDir>参数是config目录的路径；如果<configDir>参数的值为null或者空字符串，
            则使用<userHome>/.config目录。读取<configDir>目录下的user-dirs.dirs文件并返回其内容，
            读取失败时返回null。
        */
        public abstract byte[] loadUserDirsFile(String configDir,String userHome);
    }
    
    public static class UserDirsFileLoader implements UserDirsLoader
    {
        @Override
        public byte[] loadUserDirsFile(String configDir,String userHome)
        {
            // run supplies XDG_CONFIG_HOME, which is null when the variable is unset, along with
            // user.home. Example: with the variable unset and home "/home/u", the file read is
            // "/home/u/.config/user-dirs.dirs".
            String dir = configDir;
            
            if (dir == null || dir.length() == 0)
            {
                dir = userHome + "/.config";
            }
            
            // Adds a slash only when one is missing, so "/home/u/cfg" and "/home/u/cfg/" both lead
            // to "/home/u/cfg/user-dirs.dirs".
            if (dir.charAt(dir.length() - 1) != '/')
            {
                dir = dir + '/';
            }
            
            return readFileBytes(dir + "user-dirs.dirs");
        }
    }
    
    /*
        从user-dirs.dirs文件的内容中读取XDG_DESKTOP_DIR定义的桌面目录
    */
    public static interface DesktopDirReader
    {
        public abstract String readDesktopDir(byte[] content);
    }
    
    public static class DesktopDirParser implements DesktopDirReader
    {
        /**
         * Working copy of the decoded file. readDesktopDir replaces it on each call with non-empty
         * content, then cuts rejected lines off its front.
         */
        private String text;
        
        // 返回从<index>开始的第一个回车符或换行符的位置，若没有则返回文本长度
        private int findLineEnd(int index)
        {
            // Example: in "A=1\nB", starting from index 0, the result is 3. With no line break the
            // loop ends at text.length(), which callers read as having no further line.
            for(; index < text.length(); index++)
            {
                char c = text.charAt(index);
                
                if (c == '\r' || c == '\n') return index;
            }
            
            return index;
        }
        
        /*
            查找行首（允许前导空格、制表符）的XDG_DESKTOP_DIR="..."定义，返回引号内的路径，
            其中的$HOME/前缀替换为HOME环境变量的值。找不到或者路径不是绝对路径时返回null。
        */
        @Override
        public String readDesktopDir(byte[] content)
        {
            if (content != null && content.length != 0)
            {
                try
                {
                    // Decodes as UTF-8; malformed bytes become replacement characters instead of
                    // raising an exception.
                    text = new String(content,"utf-8");
                }
                catch(Exception e)
                {
                }
                
                search:
                while(true)
                {
                    // Always searches from the start of the remaining text. Rejected lines have
                    // been removed from the front, so each search finds the next occurrence.
                    int index = text.indexOf("XDG_DESKTOP_DIR");
                    
                    if (index < 0) return null;
                    
                    // Walks backwards from the character before the name, skipping spaces and
                    // tabs. Reaching a line break or the start of the text means the name begins
                    // its line. Example: "#XDG_DESKTOP_DIR=..." meets '#', so the line is
                    // discarded.
                    int i = index - 1;
                    
                    while(true)
                    {
                        if (i >= 0)
                        {
                            char c = text.charAt(i);
                            
                            if (c != '\r' && c != '\n')
                            {
                                // 名字前面有其它字符，跳到下一行继续查找
                                if (c != ' ' && c != '\t')
                                {
                                    int lineEnd = findLineEnd(index);
                                    
                                    // A rejected candidate on the last line means no further
                                    // candidate can exist.
                                    if (lineEnd >= text.length()) return null;
                                    
                                    // The cut text keeps the line break at its front. That break
                                    // is not part of any name, so the next indexOf is unaffected.
                                    text = text.substring(lineEnd);
                                    break;
                                }
                                
                                i--;
                                continue;
                            }
                        }
                        
                        // Reached only when nothing but spaces or tabs precedes the name on its
                        // line.
                        int start;
                        char c1;
                        
                        // 跳过名字与“=”之间的空白
                        for(start = index + "XDG_DESKTOP_DIR".length();
                            start < text.length() && (c1 = text.charAt(start)) != '='; start++)
                        {
                            // Anything other than blanks between the name and '=' rejects the
                            // line. Example: "XDG_DESKTOP_DIRS=..." stops at 'S' and moves on.
                            if (c1 != ' ' && c1 != '\t')
                            {
                                int lineEnd = findLineEnd(index);
                                
                                if (lineEnd >= text.length()) return null;
                                
                                text = text.substring(lineEnd);
                                continue search;
                            }
                        }
                        
                        // Steps past '='. If the text ended before any '=' was found, start
                        // becomes length + 1 and the check below returns null.
                        start++;
                        
                        if (start >= text.length()) return null;
                        
                        char c2;
                        
                        // 跳过“=”与左引号之间的空白
                        for(; start < text.length() && (c2 = text.charAt(start)) != '"'; start++)
                        {
                            // Only blanks may separate '=' from the opening quote; an unquoted
                            // value rejects the line.
                            if (c2 != ' ' && c2 != '\t')
                            {
                                int lineEnd = findLineEnd(index);
                                
                                if (lineEnd >= text.length()) return null;
                                
                                text = text.substring(lineEnd);
                                continue search;
                            }
                        }
                        
                        start++;
                        
                        if (start >= text.length()) return null;
                        
                        int end;
                        
                        // Collects the characters up to the next double quote.
                        for(end = start; end < text.length() && text.charAt(end) != '"'; end++)
                        {
                        }
                        
                        // An empty value, XDG_DESKTOP_DIR="", returns null at once instead of
                        // looking at later lines.
                        if (end == start) return null;
                        
                        String dir = text.substring(start,end);
                        
                        // Only the exact "$HOME/" prefix is expanded, using the HOME environment
                        // variable. Example: with HOME=/home/u, "$HOME/Desktop" becomes
                        // "/home/u/Desktop". "${HOME}/Desktop" is neither expanded nor absolute,
                        // so it yields null.
                        if (dir.startsWith("$HOME/"))
                        {
                            return System.getenv("HOME") + dir.substring("$HOME".length());
                        }
                        
                        // Absolute paths are returned as written; any other value yields null.
                        if (dir.charAt(0) == '/') return dir;
                        
                        return null;
                    }
                }
            }
            
            // Null or empty content, such as from a missing user-dirs.dirs, ends here.
            return null;
        }
    }
    
    public static interface DesktopShortcutWriter
    {
        public abstract boolean writeShortcut(
            Options options,
            UserDirsLoader userDirsLoader,
            DesktopDirReader desktopDirReader,
            FileOpener fileOpener,
            String configDir,
            String userHome,
            Logger logger
        );
    }
    
    /*
        在user-dirs.dirs文件的XDG_DESKTOP_DIR说明的桌面目录创建<VERSION>.desktop快捷方式，
        快捷方式在终端窗口运行安装目录下的startup.sh脚本。
    */
    public static class DefaultDesktopShortcutWriter implements DesktopShortcutWriter
    {
        @Override
        public boolean writeShortcut(
            Options options,
            UserDirsLoader userDirsLoader,
            DesktopDirReader desktopDirReader,
            FileOpener fileOpener,
            String configDir,
            String userHome,
            Logger logger
        )
        {
            resetExitCode();
            
            logger.info(CREATING_SHORTCUT_MSG);
            
            // 桌面目录
            String desktopDir = desktopDirReader.readDesktopDir(userDirsLoader.loadUserDirsFile(configDir,userHome));
            
            // A missing file and a file without a usable entry both arrive here as null, so they
            // share code 5010.
            if (desktopDir == null)
            {
                logger.error(CANNOT_CREATE_SHORTCUT_MSG);
                exitCode = 5010;
                
                return false;
            }
            
            // 快捷方式文件的路径
            String path = desktopDir + File.separatorChar + VERSION + ".desktop";
            
            // The opener, and below it the file, get the same fixed message, so any failure is
            // logged as the shortcut not being created instead of naming the file. The opener
            // keeps this message after the step returns.
            fileOpener.setErrorMessage(CANNOT_CREATE_SHORTCUT_MSG);
            
            OutputFile file = fileOpener.open(path,logger);
            
            // 打开文件出错
            if (file == null)
            {
                exitCode = 5020;
                return false;
            }
            
            file.setErrorMessage(CANNOT_CREATE_SHORTCUT_MSG);
            
            // Desktop Entry keys with LF line ends. Exec quotes the script path, so an install
            // path with spaces stays one argument; Terminal=true runs the script in a terminal.
            // Example: instPath "/opt/qhs" gives Exec="/opt/qhs/startup.sh".
            String content =
                "[Desktop Entry]\n" +
                "Type=Application\n" +
                "Name=" + VERSION + "\n" +
                "Exec=\"" + options.instPath + File.separatorChar + "startup.sh\"\n" +
                "Terminal=true\n";
            
            // The permissions are changed while the stream is still open. makeExecutable swallows
            // its own errors, so a failed permission change does not fail this step.
            try
            {
                // The StandardCharsets form of getBytes declares no checked exception, so no try
                // block is needed around it.
                if (file.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8),logger) == false)
                {
                    exitCode = 5030;
                    return false;
                }
                
                // 桌面只启动可执行的.desktop文件
                makeExecutable(path);
            }
            finally
            {
                file.close();
            }
            
            return true;
        }
    }
    
    /**
     * One parsed line of digests.txt: the digest field and the path field, such as
     * "./bin/qhs.jar". Entries are sorted by path and extracted in that order.
     */
    private static class FileEntry
    {
        public final String digest;
        public final String path;
        
        public FileEntry(String digest,String path)
        {
            this.digest = digest;
            this.path = path;
        }
    }
    
    public static interface FileExtractor
    {
        /**
         * Declares Throwable so I/O errors during extraction reach run's catch, which prints the
         * stack trace and returns false.
         */
        public abstract boolean extract(String instPath,Logger logger) throws Throwable;
    }
    
    public static class DefaultFileExtractor implements FileExtractor
    {
        /**
         * A single 10 KB buffer reused by readDigests and every extractFile call, so one instance
         * performs only one read at a time.
         */
        private final byte[] buffer = new byte[10240];
        
        public DefaultFileExtractor()
        {
        }
    
        // 读取安装包内的digests.txt资源的全部内容
        private String readDigests() throws Throwable
        {
            // Starts empty. If the resource is absent, the empty array becomes an empty string,
            // which extract treats as failure.
            byte tmp[] = new byte[0];
            int ret = -1;
            // A relative name resolves against Installer's package, so the resource is digests.txt
            // under inst on the class path.
            InputStream stream = Installer.class.getResourceAsStream("digests.txt");
            
            if (stream != null)
            {
                while(true)
                {
                    ret = stream.read(buffer);
                    
                    if (ret == -1) break;
                    else
                    {
                        // Each read allocates a new array of the old length plus the bytes read.
                        // Example: reads of 10240 and then 3000 bytes give arrays of 10240 and
                        // 13240 bytes.
                        byte[] bytes = new byte[tmp.length + ret];
                        
                        System.arraycopy(tmp,0,bytes,0,tmp.length);
                        System.arraycopy(buffer,0,bytes,tmp.length,ret);
                        tmp = bytes;
                    }
                }
                
                stream.close();
            }
            
            // Decoded with the platform default charset.
            return new String(tmp);
        }
    
        private void extractFile(
            String instPath,
            Logger logger,
            String digest,
            String filePath
        ) throws Throwable
        {
            String path;
            
            /*
                假设filePath参数值为"./bin/qhs.jar"，去掉开头的“.”，path变量即为"/bin/qhs.jar"。
            */
            if (filePath.charAt(0) == '.') path = filePath.substring(1);
            else path = filePath;
            
            // Example: instPath "/opt/qhs" and "./bin/qhs.jar" give path "/bin/qhs.jar", dst
            // "/opt/qhs/bin/qhs.jar" and the resource original_files/bin/qhs.jar under Installer's
            // package. The parent directories of dst are created before the resource is looked up.
            String dst = instPath + path;
            
            // 创建输出目标文件的目录部分
            Files.createDirectories(Paths.get(dst.substring(0,dst.lastIndexOf('/'))));
            
            // 读取安装包内original_files目录下的对应资源
            InputStream stream =
                Installer.class.getResourceAsStream("original_files" + path);
            
            // A listed path with no matching resource is skipped without a message; only its
            // directory remains.
            if (stream != null)
            {
                logger.info("正在创建" + dst + "文件...");
                
                FileOutputStream output = null;
                int ret = -1;
                
                try
                {
                    // Truncates any existing file at dst, including one written earlier in the
                    // same run.
                    output = new FileOutputStream(dst);
                    
                    while(true)
                    {
                        ret = stream.read(buffer); // 从资源中读取数据
                    
                        if (ret == -1) break;
                        else output.write(buffer,0,ret); // 把读取的数据写入到“dst”文件
                    }
                }
                
                finally
                {
                    // 关闭文件输出流和资源输入流
                    if (output != null) output.close();
                    // The input stream is closed even when creating the output file threw.
                    stream.close();
                }
            }
        }
    
        @Override
        public boolean extract(String instPath,Logger logger) throws Throwable
        {
            resetExitCode();
            
            String digestsText = readDigests();
            
            // An empty or absent digests.txt returns false with exitCode still 0; run then sets
            // 9030.
            if (digestsText.isEmpty() == true)
                return false;
            
            ArrayList<FileEntry> list = new ArrayList<>();
            // Splitting on LF alone leaves a trailing CR on CRLF lines; trim on each field removes
            // it.
            String lines[] = digestsText.split("\n"); // 按照换行符分割字符串
            int pathIndex = -1;
    
            for(String line:lines)
            {
                if (line.isEmpty() == false)
                {
                    // 把每行内容按空格分割成多个字符串
                    String arr[] = line.split(" ");
                    
                    // Lines without a space are skipped. A sha256sum-style line "<digest>
                    // ./bin/qhs.jar" splits into "<digest>", "" and "./bin/qhs.jar"; the empty
                    // middle field comes from the double space.
                    if (arr.length >= 2)
                    {
                        // 第一个字符串是摘要
                        String digest = arr[0].trim();
                        
                        // 路径所在的列由第一个有效行确定
                        if (pathIndex < 0)
                        {
                            // The first non-empty field after the digest fixes the path column for
                            // the whole file. In the example above, every later line takes field
                            // 2.
                            for(int i = 1; i < arr.length; ++i)
                            {
                                if (arr[i].isEmpty() == false && arr[i].startsWith(" ") == false)
                                {
                                    pathIndex = i;
                                    break;
                                }
                            }
                        }
                        
                        String path = arr[pathIndex].trim();
                        list.add(new FileEntry(digest,path));
                    }
                }
            }
            
            // Case-insensitive order by path, so "./Bin/a" sorts before "./bin/b" as if both were
            // lower case. Files are written in this order.
            Collections.sort(
                list,
                new Comparator<FileEntry>()
                {
                    @Override
                    public int compare(FileEntry one,FileEntry two)
                    {
                        return one.path.compareToIgnoreCase(two.path);
                    }
                }
            );
            
            FileEntry fileData[] = new FileEntry[list.size()];
            
            list.toArray(fileData);
            list.clear();
            
            for(FileEntry one:fileData)
            {
                // The first exception ends the loop; files already written stay in place.
                extractFile(
                    instPath,
                    logger,
                    one.digest,
                    one.path
                );
            }
            
            // Returns true after the loop even when some listed resources were absent.
            return true;
        }
    }
    
    public static interface ScriptWriter
    {
        /**
         * run passes the same FileOpener for all three opener parameters. The getters return the
         * paths recorded while the scripts are written.
         */
        public abstract boolean writeScripts(
            Options options,
            FileOpener startupFileOpener,
            FileOpener shutdownFileOpener,
            FileOpener extraFileOpener,
            Logger logger
        );
        
        public abstract String getStartupScriptPath();
        
        public abstract String getShutdownScriptPath();
        
        public abstract String getExtraScriptPath();
    }
    
    public static class DefaultScriptWriter implements ScriptWriter
    {
        private final String SHEBANG = "#!/bin/bash";
        /**
         * LF-only line ends, so bash reads the scripts without carriage returns.
         */
        private final String NEWLINE = "\n";
        private final String CHARSET = "utf-8";
        /**
         * Recorded on the first write and never replaced, so a second writeScripts call with other
         * options still reports the first paths. Null until writeScripts runs.
         */
        private String startupScriptPath;
        private String shutdownScriptPath;
        /**
         * Nothing in this class assigns this field, so getExtraScriptPath returns null.
         */
        private String extraScriptPath;
    
        public DefaultScriptWriter()
        {
            startupScriptPath = null;
            shutdownScriptPath = null;
            extraScriptPath = null;
        }
    
        private boolean writeStartupScript(Options options,FileOpener fileOpener,Logger logger)
        {
            resetExitCode();
            
            String binDir =
                options.instPath +
                File.separatorChar +
                "bin";
            
            // With instPath "/opt/qhs" and java "/usr/bin/java", the script runs exec
            // "/usr/bin/java" -classpath "/opt/qhs/bin/qhs.jar:/opt/qhs/bin/gson.jar" qhs.Start
            // --ServerRoot="/opt/qhs" --Config="/opt/qhs/config". Each line ends with a backslash,
            // so the shell joins them and the final ';' ends the command. exec replaces the shell
            // with the JVM.
            String startupScriptContent =
            (
                SHEBANG +

                NEWLINE +
                "exec \"" + options.javaProgPath + "\" \\" +
                NEWLINE +
                "-classpath \"" + binDir + File.separatorChar + "qhs.jar" + File.pathSeparatorChar + binDir + File.separatorChar + "gson.jar\" \\" +
                NEWLINE +
                "qhs.Start \\" +
                NEWLINE +
                "--ServerRoot=\"" + options.instPath + "\" \\" +
                NEWLINE +
                "--Config=\"" + options.instPath + java.io.File.separatorChar + "config" + "\" \\" +
                
                NEWLINE +
                ";" +
                NEWLINE
            );
            
            // This is the path actually opened; startupScriptPath below is recorded with the same
            // value.
            String startupScriptName =
                options.instPath +
                File.separatorChar +
                "startup.sh";
            
            if (startupScriptPath == null)
            {
                startupScriptPath =
                    options.instPath +
                    File.separatorChar +
                    "startup.sh";
            }
            
            fileOpener.setErrorMessage(null);
            
            OutputFile out = fileOpener.open(startupScriptName,logger);
    
            if (out == null)
            {
                // The opener has already logged the cause.
                exitCode = 7010;
                return false;
            }
            
            byte[] fileContent = null;
    
            try
            {
                fileContent = startupScriptContent.getBytes(CHARSET);
            }
            catch(Exception e)
            {
            }
    
            try
            {
                boolean result =
                    out.write(fileContent,logger);
    
                if (result == false)
                {
                    exitCode = 7020;
                    return false;
                }
                
                // Mode 0751 lets the script be run directly. The mode is set before the stream
                // closes, and failures are ignored.
                makeExecutable(startupScriptName);
            }
            finally
            {
                out.close();
            }
            
            return true;
        }
    
        private boolean writeShutdownScript(Options options,FileOpener fileOpener,Logger logger)
        {
            resetExitCode();
            
            // Both prefixes end with a separator, unlike binDir in the startup script, so file
            // names are appended directly.
            String binDir =
                options.instPath +
                File.separatorChar +
                "bin" +
                File.separatorChar;
    
            String configFilesPath =
                options.instPath +
                File.separatorChar +
                "config" +
                File.separatorChar;
    
            // Example with "/opt/qhs": runs "/usr/bin/java" -classpath
            // "/opt/qhs/bin/qhs.jar":"/opt/qhs/bin/shutdown.jar" tool.Shutdown
            // "/opt/qhs/config/shutdown.xml" $1. The adjacent quoted classpath parts join into one
            // shell word. There is no exec, and the script's first argument follows the config
            // path.
            String shutdownScriptContent =
                SHEBANG +
                NEWLINE +
                "\"" + options.javaProgPath + "\" \\" +
                NEWLINE +
                "-classpath \"" + binDir + "qhs.jar" + "\":\"" + binDir + "shutdown.jar" + "\" \\" +
                NEWLINE +
                "tool.Shutdown \\" +
                NEWLINE +
                "\"" + configFilesPath + "shutdown.xml" + "\" \\" +
                NEWLINE +
                "$1 \\" +
                NEWLINE +
                ";" +
                NEWLINE;
            
            String shutdownScriptName =
                options.instPath +
                File.separatorChar +
                "shutdown.sh";
    
            if (shutdownScriptPath == null)
            {
                shutdownScriptPath =
                    options.instPath +
                    File.separatorChar +
                    "shutdown.sh";
            }
            
            fileOpener.setErrorMessage(null);
            
            OutputFile out = fileOpener.open(shutdownScriptName, logger);
            
            if (out == null)
            {
                // Uses the same open-failure code 7010 as startup.sh; the opener's logged path
                // tells the two apart. A write failure here gives 7026.
                exitCode = 7010;
                
                return false;
            }
    
            byte[] fileContent = null;

            try
            {
                fileContent = shutdownScriptContent.getBytes(CHARSET);
            }
            catch(Exception e)
            {
            }

            try
            {
                boolean result = out.write(fileContent,logger);
                
                if (result == false)
                {
                    exitCode = 7026;
                    return false;
                }
                
                makeExecutable(shutdownScriptName);
            }
            
            finally
            {
                out.close();
            }
            
            return true;
        }
    
        @Override
        public boolean writeScripts(
            Options options,
            FileOpener startupFileOpener,
            FileOpener shutdownFileOpener,
            FileOpener extraFileOpener,
            Logger logger
        )
        {
            // startup.sh is written first; if it fails, shutdown.sh is not attempted.
            boolean result = writeStartupScript(options,startupFileOpener,logger);
    
            if (result == false) return false;
    
            result = writeShutdownScript(options,shutdownFileOpener,logger);
    
            if (result == false) return false;
    
            return true;
        }
    
        @Override
        public String getStartupScriptPath()
        {
            return startupScriptPath;
        }
    
        @Override
        public String getShutdownScriptPath()
        {
            return shutdownScriptPath;
        }
    
        @Override
        public String getExtraScriptPath()
        {
            return extraScriptPath;
        }
    }
    
    /*
        ConfigKeys类的key用于在Installation类的构造函数中标识注入的功能类对象
    */
    public static class ConfigKeys
    {
        /**
         * Opaque strings. The Installation constructor only compares them with equals, so callers
         * must pass these constants rather than similar text.
         */
        public static final String OPTIONS_KEY = "l7visawdiytuujmfbige";
        public static final String PRE_CHECKER_KEY = "qxvko1e8uh3eldo8fyyx";
        public static final String BASE_CONFIG_WRITER_KEY = "tb2x2tgqeh0bhq0ebekv";
        public static final String SHUTDOWN_CONFIG_WRITER_KEY = "ofwl2vmmzmqorf7w0wsw";
        public static final String DIRECTORY_CHECKER_KEY = "wtftdvurabk5gqcgta7a";
        public static final String FILE_OPENER_KEY = "zyiagtomsp4adkxqxe9q";
        public static final String SHORTCUT_WRITER_KEY = "xul0sushfkpztvgdzwuz";
        public static final String SCRIPT_WRITER_KEY = "gydq3emppuvlugv6zwvo";
        public static final String LOGGER_KEY = "apwgh5n8m2hcantrkncc";
        public static final String USER_DIRS_LOADER_KEY = "jzxbkfdwvgq1tyn9rbol";
        public static final String DESKTOP_DIR_READER_KEY = "cycmy2pjxojyqfa28k1i";
        public static final String FILE_EXTRACTOR_KEY = "bdqjnbkfslmoatazqfq5";
        public static final String INDEX_PAGE_WRITER_KEY = "zucyvrxrs229v0x1p8ri";
    }
    
    /*
        Installation类使用依赖注入模式保存各种功能类对象
    */
    public static class Installation
    {
        /**
         * All fields are set once in the constructor. options may be null; every other field gets
         * a default.
         */
        private final Options options;
        private final PreChecker preChecker;
        private final BaseConfigWriter baseConfigWriter;
        private final ShutdownConfigWriter shutdownConfigWriter;
        private final DirectoryChecker directoryChecker;
        private final FileOpener fileOpener;
        private final DesktopShortcutWriter shortcutWriter;
        private final ScriptWriter scriptWriter;
        private final Logger logger;
        private final UserDirsLoader userDirsLoader;
        private final DesktopDirReader desktopDirReader;
        private final FileExtractor fileExtractor;
        private final IndexPageWriter indexPageWriter;
        
        /*
            configKeys[i]是ConfigKeys类的一个key，values[i]是该key对应的功能类对象。
            未提供的功能类对象（Options除外）使用默认实现。
        */
        
        public Installation(
            String configKeys[],
            Object values[]
        )
        {
            Options options = null;
            PreChecker preChecker = null;
            BaseConfigWriter baseConfigWriter = null;
            ShutdownConfigWriter shutdownConfigWriter = null;
            DirectoryChecker directoryChecker = null;
            FileOpener fileOpener = null;
            DesktopShortcutWriter shortcutWriter = null;
            ScriptWriter scriptWriter = null;
            Logger logger = null;
            UserDirsLoader userDirsLoader = null;
            DesktopDirReader desktopDirReader = null;
            FileExtractor fileExtractor = null;
            IndexPageWriter indexPageWriter = null;
            
            // values[i] pairs with configKeys[i]. Unknown keys are ignored, a repeated key keeps
            // the last value, and a value of the wrong type throws ClassCastException. A null
            // value leaves the slot null, so the default below is used.
            for(int i = 0; i < configKeys.length; ++i)
            {   
                String configKey = configKeys[i];
                Object value = values[i];
                
                if (configKey.equals(ConfigKeys.OPTIONS_KEY) == true) options = (Options)value;
                else if (configKey.equals(ConfigKeys.PRE_CHECKER_KEY) == true) preChecker = (PreChecker)value;
                else if (configKey.equals(ConfigKeys.BASE_CONFIG_WRITER_KEY) == true) baseConfigWriter = (BaseConfigWriter)value;
                else if (configKey.equals(ConfigKeys.SHUTDOWN_CONFIG_WRITER_KEY) == true) shutdownConfigWriter = (ShutdownConfigWriter)value;
                else if (configKey.equals(ConfigKeys.DIRECTORY_CHECKER_KEY) == true) directoryChecker = (DirectoryChecker)value;
                else if (configKey.equals(ConfigKeys.FILE_OPENER_KEY) == true) fileOpener = (FileOpener)value;
                else if (configKey.equals(ConfigKeys.SHORTCUT_WRITER_KEY) == true) shortcutWriter = (DesktopShortcutWriter)value;
                else if (configKey.equals(ConfigKeys.SCRIPT_WRITER_KEY) == true) scriptWriter = (ScriptWriter)value;
                else if (configKey.equals(ConfigKeys.LOGGER_KEY) == true) logger = (Logger)value;
                else if (configKey.equals(ConfigKeys.USER_DIRS_LOADER_KEY) == true) userDirsLoader = (UserDirsLoader)value;
                else if (configKey.equals(ConfigKeys.DESKTOP_DIR_READER_KEY) == true) desktopDirReader = (DesktopDirReader)value;
                else if (configKey.equals(ConfigKeys.FILE_EXTRACTOR_KEY) == true) fileExtractor = (FileExtractor)value;
                else if (configKey.equals(ConfigKeys.INDEX_PAGE_WRITER_KEY) == true) indexPageWriter = (IndexPageWriter)value;
            }
    
            // Options has no default. main always passes one, and run reads it without a null
            // check.
            this.options = options;
            this.preChecker = preChecker != null ? preChecker : new ArgumentPreChecker();
            this.baseConfigWriter = baseConfigWriter != null ? baseConfigWriter : new DefaultBaseConfigWriter();
            this.shutdownConfigWriter = shutdownConfigWriter != null ? shutdownConfigWriter : new DefaultShutdownConfigWriter();
            this.directoryChecker = directoryChecker != null ? directoryChecker : new DirectoryEnsurer();
            this.fileOpener = fileOpener != null ? fileOpener : new DefaultFileOpener();
            this.shortcutWriter = shortcutWriter != null ? shortcutWriter : new DefaultDesktopShortcutWriter();
            this.scriptWriter = scriptWriter != null ? scriptWriter : new DefaultScriptWriter();
            this.logger = logger != null ? logger : new ConsoleLogger();
            this.userDirsLoader = userDirsLoader != null ? userDirsLoader : new UserDirsFileLoader();
            this.desktopDirReader = desktopDirReader != null ? desktopDirReader : new DesktopDirParser();
            this.fileExtractor = fileExtractor != null ? fileExtractor : new DefaultFileExtractor();
            this.indexPageWriter = indexPageWriter != null ? indexPageWriter : new DefaultIndexPageWriter();
        }
        
        /*
            安装程序的运行入口
    
            @param isWindows 运行程序的操作系统是否是Windows操作系统
            @return 是否成功安装
        */
        
        public boolean run(boolean isWindows)
        {
            // Clears the code so that a passing run leaves only codes set by later steps.
            resetExitCode();
            
            // 检查（命令行）参数，若<argument>参数检查失败，则中止安装程序
            if (preChecker.check(isWindows,options,directoryChecker,logger) == false)
            {   
                // Replaces the checker's own code; help requests also end here.
                exitCode = 9010;
                return false;
            }
            
            // Every step below runs inside one catch for Throwable. An exception from any step
            // prints a stack trace and returns false without a code of its own, so exitCode keeps
            // whatever the failing step left, possibly 0, which main turns into 1.
            try
            {
                //安装目录
                String instPath = options.instPath;
                
                // 文档根目录是安装目录下的documentRoot目录
                String documentRoot = instPath + File.separatorChar + "documentRoot";
                
                // 把安装包内的文件释放到安装目录
                if (fileExtractor.extract(instPath,logger) == false)
                {
                    exitCode = 9030;
                    return false;
                }
                
                // <instPath>/config/base.xml文件的路径
                String configFilePath = options.instPath + File.separatorChar + "config" + File.separatorChar + "base.xml";
                
                // https服务器套接字连接的密钥库文件的路径
                String keyStorePath = options.instPath + File.separatorChar + "sslFiles" + File.separatorChar + "httpServer.ks";

                // 密钥库文件的密码
                String keyStorePassword = "123456";
                
                // Written after extraction. FileOutput truncates, so a packaged file at the same
                // path is replaced by the generated one; the same holds for shutdown.xml,
                // index.html and the scripts.
                if (baseConfigWriter.writeBaseConfig(
                    configFilePath,
                    fileOpener,
                    documentRoot,
                    keyStorePath,
                    keyStorePassword,
                    logger
                ) == false)
                {
                    exitCode = 9040;
                    return false;
                }
                
                // <instPath>/config/shutdown.xml文件的路径
                configFilePath = options.instPath + File.separatorChar + "config" + File.separatorChar + "shutdown.xml";
                
                if (shutdownConfigWriter.writeShutdownConfig(
                    configFilePath,
                    fileOpener,
                    options.instPath,
                    logger
                ) == false)
                {
                    exitCode = 9045;
                    return false;
                }
                
                if (indexPageWriter.writeIndexPage(
                    instPath,
                    documentRoot,
                    fileOpener,
                    logger
                ) == false)
                {
                    exitCode = 9046;
                    return false;
                }
                
                // The single FileOpener goes to all three opener parameters, so they share one
                // error-message setting.
                if (scriptWriter.writeScripts(
                    options,
                    fileOpener,
                    fileOpener,
                    fileOpener,
                    logger
                ) == false)
                {
                    exitCode = 9060;
                    return false;
                }
                
                // 不能创建快捷方式（例如没有桌面的机器）时已记录错误消息，exitCode保留其代码，安装继续
                shortcutWriter.writeShortcut(
                    options,
                    userDirsLoader,
                    desktopDirReader,
                    fileOpener,
                    System.getenv("XDG_CONFIG_HOME"),
                    System.getProperty("user.home"),
                    logger
                );
            
                // With DefaultScriptWriter, writeScripts has recorded both script paths by now, so
                // the getters return them here.
                String messages[] =
                {
                    "安装成功。",
                    "",
                    "启动qhs的脚本：" + scriptWriter.getStartupScriptPath() + "。",
                    "终止qhs的脚本：" + scriptWriter.getShutdownScriptPath() + "，终止qhs运行的初始密码为123abc。",
                    "\n" + "安装qhs以后，安装目录包含有" + "instanceData.free" + "文件，" + "instanceData.free" + "文件用\r\n" +
                    "于运行免费的qhs实例，免费的qhs实例是有功能限制的。"
                };
                
                for(String s:messages)
                    logger.info(s);
                
                System.out.println();
            }
            
            catch(Throwable e)
            {
                e.printStackTrace();
                return false;
            }
    
            // Reached even when the shortcut step failed. Its 50xx code remains in exitCode for
            // getExitCode, but main does not exit with it.
            return true;
        }
    }
    
    // main方法，程序从这里开始运行
    public static void main(String args[])
    {
        // Stops on Windows before parsing, with a normal exit status.
        if (IS_WINDOWS == true)
        {   
            System.out.println("错误：本安装包只用于Linux操作系统。");
            return;
        }
    
        Options options = new Options(args);
        
        // Exactly two arguments are required. "--InstPath=/opt/qhs --JavaProgPath=/usr/bin/java"
        // passes the count, while a lone "--Help" or a third argument prints usage and returns
        // normally. The count does not check which options the two arguments are.
        if (args.length != 2 || options.help == true)
        {
            System.out.println(
                "命令格式:" +
                "java -jar qhs3.3-inst.jar " + INST_PATH_ARG + "=安装目录" + " " +
                JAVA_PROG_PATH_ARG + "=可执行程序java的绝对路径"
            );
    
            return;
        }
        
        // Only Options is injected; every other step uses its default class.
        if (new Installation(
            new String[]
            {
                ConfigKeys.OPTIONS_KEY,
            },
            new Object[]
            {
                options
            }
        ).run(IS_WINDOWS) == false)
        {
            // 安装失败时以非零的退出状态结束进程，步骤未设置代码时用1
            System.exit(exitCode != 0 ? exitCode : 1);
        }
    }
    
    /**
     * Each step calls this on entry so exitCode reflects only its own outcome. The field is
     * static, so all steps and all Installation instances share it.
     */
    private static void resetExitCode()
    {
        exitCode = 0;
    }
    
    /**
     * Returns the code after run returns, including a shortcut code left behind by a successful
     * run.
     */
    public static int getExitCode()
    {
        return exitCode;
    }
    
    /**
     * Replaces the file's whole permission set with rwxr-x--x (0751). Any exception, such as on a
     * file system without POSIX attributes, is ignored, so callers cannot tell whether the change
     * took effect.
     */
    private static void makeExecutable(String fileName)
    {
        try
        {
            Files.setPosixFilePermissions(
                Paths.get(fileName),EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.OTHERS_EXECUTE
                )
            );
        }
        
        catch(Exception e)
        {
        }
    }
    
    /**
     * A plain static int written by the steps and read by main when choosing the exit status.
     */
    private static int exitCode = 0;
    
    /**
     * True for any os.name containing "windows" in any letter case.
     */
    public static final boolean IS_WINDOWS =
        System.getProperty("os.name").toLowerCase().indexOf
            ("windows") >= 0;
    
    /**
     * Options appends '=' to this name and to JAVA_PROG_PATH_ARG, while HELP_ARG must match a
     * whole argument.
     */
    public static final String INST_PATH_ARG = "--InstPath";
    
    public static final String JAVA_PROG_PATH_ARG = "--JavaProgPath";
    
    public static final String HELP_ARG = "--Help";
    
    /**
     * Used for the shortcut file name and its Name entry, giving "qhs3.3.desktop".
     */
    public static final String VERSION = "qhs3.3";
    
    public static final String CREATING_SHORTCUT_MSG = "正在创建快捷方式...";
    
    /**
     * Serves both as the logged error and as the opener's and file's error text in the shortcut
     * step.
     */
    public static final String CANNOT_CREATE_SHORTCUT_MSG = "不能创建快捷方式。";
    
    public static final int UNUSED_NUMBER = 8;
    
}
