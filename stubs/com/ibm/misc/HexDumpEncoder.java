/*
 * Stand-in for the outside class com.ibm.misc.HexDumpEncoder: formats bytes as a hex dump.
 * It is java.base's sun.security.util.HexDumpEncoder.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
