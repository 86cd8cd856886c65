package syvovex.wachatbot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RootShell {

    /**
     * Runs com as a process, with com[0] as the program. Returns its stderr and stdout lines as
     * one stream, each prefixed by a newline, or "CritERROR!!!" if starting or reading fails.
     */
    public String runCommand(String[] com) {
        System.out.println("\n###executing: " + com[0] + "###");

        ProcessBuilder processBuilder;
        Process process;
        BufferedReader stdIn;
        BufferedReader stdError;
        String resultStr = "";

        try {
            processBuilder = new ProcessBuilder(com);
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();

            stdIn = new BufferedReader(new InputStreamReader(process.getInputStream()));
            stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            String output;

            // Stderr goes into stdout, and all of it is read before waiting, so that a full pipe
            // can't block the process. The stderr loops find nothing left.
            while ((output = stdError.readLine()) != null) {
                resultStr += "\n" + output;
            }

            while ((output = stdIn.readLine()) != null) {
                resultStr += "\n" + output;

                while ((output = stdError.readLine()) != null) {
                    resultStr += "\n" + output;
                }
            }
            stdIn.close();
            stdError.close();

            try {
                // Waits for the process to exit. An interrupt is only logged.
                process.waitFor();
            } catch (InterruptedException ex) {
                Logger.getLogger(RootShell.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (IOException ex) {
            System.out.println("Problem while executing in Shell.sendShellCommand() Received " + resultStr + "");
            resultStr = "CritERROR!!!";
        }

        return resultStr;
    }
}
