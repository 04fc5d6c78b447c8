/*
 * Reads /proc/cpuinfo once, through a lazily made shared instance, and keeps the CPU name, the
 * count of processor entries, a bit mask of listed features and the hardware string. The
 * constructor tests each line against a fixed list of patterns and stops at the first match, so
 * the order of the checks decides which field a line feeds. If the file cannot be read, the fields
 * keep their defaults of blank strings and zeros.
 */
package app.camera;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuInfo {

    public static CpuInfo instance;

    public String cpuName = "";
    public int processorCount = 0;
    public int featureFlags = 0;
    public String hardware = "";

    /**
     * Synchronized so that concurrent first calls parse the file only once.
     */
    public static synchronized CpuInfo getInstance() {
        if (instance == null) {
            instance = new CpuInfo();
        }
        return instance;
    }

    public CpuInfo() {
        FileInputStream fis = null;
        InputStreamReader ir = null;
        BufferedReader rd = null;
        final File file = new File("/proc/cpuinfo");
        try {
            fis = new FileInputStream(file);
            ir = new InputStreamReader(fis);
            rd = new BufferedReader(ir);

            // Matching is case-sensitive, so "Processor" lines and "processor" lines hit different
            // patterns.
            Pattern pNameProc = Pattern.compile("Processor\\s*:\\s*(.*)");
            Pattern pNameModel = Pattern.compile("model name\\s*:\\s*(.*)");

            // Each "processor : N" line adds one, so a file listing cores 0 to 7 gives a
            // processorCount of 8.
            Pattern pCount = Pattern.compile("processor\\s*:\\s*\\d*");
            Pattern pFeatures = Pattern.compile("Features\\s*:\\s*(.*)");

            Pattern pBogomips = Pattern.compile("BogoMIPS\\s*:\\s*(.*)");
            Pattern pArchInt = Pattern.compile("CPU architecture\\s*:\\s*(\\d)");
            Pattern pArchStr = Pattern.compile("CPU architecture\\s*:\\s*(.*)");
            Pattern pHardware = Pattern.compile("Hardware\\s*:\\s*(.*)");

            String cpuInfoString;

            while ((cpuInfoString = rd.readLine()) != null) {
                Matcher m;

                m = pNameProc.matcher(cpuInfoString);
                if (m.find()) {
                    // A later name line overwrites an earlier one, so the last one read is kept.
                    cpuName = m.group(1);
                    parseArchitecture(cpuName);
                    continue;
                }

                m = pNameModel.matcher(cpuInfoString);
                if (m.find()) {
                    cpuName = m.group(1);
                    parseArchitecture(cpuName);
                    continue;
                }

                if (pCount.matcher(cpuInfoString).find()) {
                    processorCount++;
                    continue;
                }

                m = pBogomips.matcher(cpuInfoString);
                if (m.find()) {
                    String bogomipsDisplay = m.group(1);

                    continue;
                }

                m = pFeatures.matcher(cpuInfoString);
                if (m.find()) {
                    // Every Features line is parsed and its bits are ORed in, so flags from all
                    // entries accumulate.
                    parseFeatures(m.group(1));
                    continue;
                }

                // Checked before pArchStr, so a line whose value starts with a digit is taken here
                // and never reaches the string pattern.
                m = pArchInt.matcher(cpuInfoString);
                if (m.find()) {
                    String archDisplay = m.group(1);
                    try {
                        int architectureInt = Integer.valueOf(archDisplay).intValue();

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    continue;
                }

                m = pArchStr.matcher(cpuInfoString);
                if (m.find()) {
                    String archDisplay = m.group(1);

                    try {
                        archDisplay.equalsIgnoreCase("AArch64");
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    continue;
                }

                m = pHardware.matcher(cpuInfoString);
                if (m.find()) {
                    // When several Hardware lines appear, the last one wins.
                    hardware = m.group(1);
                    continue;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the streams beneath it. The later closes
            // cover the case where opening stopped before rd was built.
            try {
                if (rd != null) {
                    rd.close();
                }
                if (ir != null) {
                    ir.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getHardware() {
        return hardware;
    }

    public final void parseArchitecture(String cpuName) {
        if (cpuName != null) {
            int index = -1;

            index = cpuName.indexOf(" ");
            if (index > 0) {
                cpuName.substring(0, index);
            }
        }

        cpuName.contains("ARM");
    }

    /**
     * Each test is a plain substring check, so one token can set several bits: "vfpv3d16" also
     * sets the vfp (0x10) and vfpv3 (0x40) bits. For example, "swp half thumb fastmult vfp edsp
     * neon vfpv3" yields 0x27F.
     */
    public final void parseFeatures(String features) {
        if (features.contains("swp")) featureFlags |= 0x01;
        if (features.contains("half")) featureFlags |= 0x02;
        if (features.contains("thumb")) featureFlags |= 0x04;
        if (features.contains("fastmult")) featureFlags |= 0x08;
        if (features.contains("vfp")) featureFlags |= 0x10;
        if (features.contains("edsp")) featureFlags |= 0x20;
        if (features.contains("vfpv3")) featureFlags |= 0x40;
        if (features.contains("vfpv3d16")) featureFlags |= 0x80;
        if (features.contains("vfpv3d32")) featureFlags |= 0x100;
        if (features.contains("neon")) featureFlags |= 0x200;
        if (features.contains("java")) featureFlags |= 0x400;
    }

}
