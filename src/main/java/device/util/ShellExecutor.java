/*
 * Runs one or more shell command lines in a single process: sh normally, or su when root is
 * requested. The lines are written to the process's standard input, followed by an exit line. The
 * method then optionally collects standard output and error text and waits for the exit code.
 * runCommand wraps a single command and always asks for output, and the result comes back in a
 * CommandResult.
 */
package device.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * <p/>
 * 类别：工具类
 * 功能：在本地执行shell命令
 */

public class ShellExecutor {

    public static CommandResult runCommand(String command, boolean isRoot) {
        return runCommands(new String[]{command}, isRoot, true);
    }

    public static CommandResult runCommands(String[] command, boolean isRoot, boolean needOutput) {
        int result = -1;

        // A null or empty array starts no process and returns exit code -1 with null output.
        if (command == null || command.length == 0)
            return new CommandResult(result, null, null);

        Process process = null;
        DataOutputStream os = null;
        StringBuilder sbStandOut = null;
        StringBuilder sbErrorOut = null;
        BufferedReader standardRead = null;
        BufferedReader errorRead = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "/system/bin/sh");
            os = new DataOutputStream(process.getOutputStream());
            // Null entries are skipped, and each command is sent as its own line so the shell runs
            // them in order.
            for (String temp : command) {
                if (temp == null)
                    continue;
                os.write(temp.getBytes());
                os.writeBytes("\n");
                os.flush();
            }
            // The trailing exit makes the shell terminate, so both output streams reach their end
            // and waitFor can return.
            os.writeBytes("exit\n");
            os.flush();
            if (needOutput) {
                sbStandOut = new StringBuilder();
                sbErrorOut = new StringBuilder();
                standardRead = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorRead = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String outLine = null;
                // Standard output keeps a newline after every line, while the error lines below
                // are joined with no separator.
                while ((outLine = standardRead.readLine()) != null) {
                    sbStandOut.append(outLine).append("\n");
                }
                while ((outLine = errorRead.readLine()) != null) {
                    sbErrorOut.append(outLine);
                }
            }
            // If starting or talking to the process throws, this step is skipped and the exit code
            // stays -1.
            result = process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Streams are closed and the process is destroyed whether or not an exception
            // occurred.
            try {
                if (os != null) {
                    os.close();
                }
                if (standardRead != null) {
                    standardRead.close();
                }
                if (errorRead != null) {
                    errorRead.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
        // The output texts are null when needOutput was false or when an exception struck before
        // the builders were created.
        return new CommandResult(result, sbStandOut == null ? null : sbStandOut.toString(), sbErrorOut == null ? null : sbErrorOut.toString());
    }

    public static class CommandResult {
        public String stdout;

        public CommandResult(int result, String standOut, String errorOut) {
            stdout = standOut;
        }
    }

}
