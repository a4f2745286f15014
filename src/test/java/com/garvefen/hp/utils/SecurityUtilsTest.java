package com.garvefen.hp.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/**
 * The digest the backend keeps and checks: passwords go as md5 (login, registration, reset, change), requests are
 * signed with md5(secret + time + path), uploads carry the file's md5. It must be the standard lower-case hex MD5 of
 * the UTF-8 text, as the server computes it.
 */
public class SecurityUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void md5IsTheStandardDigest() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", SecurityUtils.md5(""));
        assertEquals("e10adc3949ba59abbe56e057f20f883e", SecurityUtils.md5("123456"));
        assertEquals("f47bf2fb76cf064228af8ae8b5568eae", SecurityUtils.md5("密码abc"));
        File file = tmp.newFile("upload.webp");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.md5(file));
    }
}
