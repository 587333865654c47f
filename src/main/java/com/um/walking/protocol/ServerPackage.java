/*
 * Holds one decoded record's tag, length and value bytes while parsing.
 */
package com.um.walking.protocol;

public class ServerPackage { 
        public int tag;
        public int length;
        public byte[] value;
}
