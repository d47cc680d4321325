/*
 * Classifies architecture name strings into four families (32-bit x86, 32-bit ARM, 64-bit x86,
 * 64-bit ARM) by exact, case-sensitive lookup in alias tables, and reports whether two names share
 * a family.
 */
package org.ixvanix.sbilib.for_cli.sbiplugin;

public class SBIArch {
    /**
     * Case matters in lookups, so each accepted spelling variant is listed separately.
     */
    public static final String[] ARCHGROUP_X86 = {"86", "x86", "X86", "i386", "ia32", "i586", "i686", "LLVM-Bitcode/X86"};
    public static final String[] ARCHGROUP_ARM = {"arm", "ARMv7-a", "armel", "armv7", "armv7l", "LLVM-Bitcode/ARM"};
    public static final String[] ARCHGROUP_X86_64 = {"x86_64", "X86_64", "x64", "X64"};
    public static final String[] ARCHGROUP_ARM_64 = {"aarch64", "armv8"};

    /**
     * The family of first decides; e.g. ("i686","x86") gives true, ("x86_64","x86") false, and an
     * unlisted first gives false whatever second is.
     */
    public static boolean isSameArchType(String first, String second) {
        if (isX86Arch(first)) {
            return isX86Arch(second);
        } else if (isArmArch(first)) {
            return isArmArch(second);
        } else if (isX86_64Arch(first)) {
            return isX86_64Arch(second);
        } else if (isArm_64Arch(first)) {
            return isArm_64Arch(second);
        }
        return false;
    }

    public static boolean isX86Arch(String first) {
        for (String archType : ARCHGROUP_X86) {
            // Calling equals on the table entry makes a null argument return false instead of
            // throwing.
            if (archType.equals(first)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isArmArch(String first) {
        for (String archType : ARCHGROUP_ARM) {
            if (archType.equals(first)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isX86_64Arch(String first) {
        for (String archType : ARCHGROUP_X86_64) {
            if (archType.equals(first)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "armv8" counts as 64-bit here, while "armv7" variants belong to the 32-bit ARM table.
     */
    public static boolean isArm_64Arch(String first) {
        for (String archType : ARCHGROUP_ARM_64) {
            if (archType.equals(first)) {
                return true;
            }
        }
        return false;
    }
}
