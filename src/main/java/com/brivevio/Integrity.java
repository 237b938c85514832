/*
 * Holds what checkIntegrity collects: one Entry per checksum, plus the per-entry read failures.
 */
package com.brivevio;

import java.util.ArrayList;
import java.util.List;

// What checkIntegrity finds in the package file.
public class Integrity {
  public static class Entry {
    public final String fileIdentifier;
    public final String name;
    public final String checksumType; // "md5" or "crc"
    /**
     * For md5 this is the hex digest and digest is its Base64 form; for crc it is the stored CRC
     * and digest is the computed one.
     */
    public final String checksum;
    public final String digest;

    public Entry(String fileIdentifier, String name, String checksumType, String checksum, String digest) {
      this.fileIdentifier = fileIdentifier;
      this.name = name;
      this.checksumType = checksumType;
      this.checksum = checksum;
      this.digest = digest;
    }
  }

  public static class Result {
    public final List<Entry> entries = new ArrayList<>();
    public final List<Throwable> errors = new ArrayList<>();
  }
}
