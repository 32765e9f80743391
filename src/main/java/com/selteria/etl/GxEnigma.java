/*
 * Prints the encrypted form of a single password argument, handing the encryption to
 * GxRepository.encrypt. With no argument, several arguments or a help switch, it prints usage and
 * exits with status 1.
 */
package com.selteria.etl;

import com.selteria.etl.sched.GxRepository;

public class GxEnigma
{
    public static void main(String[] args)
    {
        System.out.println();
        System.out.println("GS ETLRunner Password Encryptor. Version 2.3.0");
        System.out.println("Copyright 2002-2003 Acme Data Works. ALL RIGHTS RESERVED.");

        System.out.println();

        // The empty default means the help-switch checks below never compare against null.
        String password = args.length == 0 ? "" : args[0];

        // A lone argument of /?, -?, /H or -H, in any case, counts as a help request, so these
        // strings cannot be encrypted.
        if ( args.length != 1 ||
             "/?".equalsIgnoreCase(password) ||
             "-?".equalsIgnoreCase(password) ||
             "/H".equalsIgnoreCase(password) ||
             "-H".equalsIgnoreCase(password) )
        {
            System.out.println("Usage: java GxEnigma password_to_encrypt");
            System.out.println("Where:");
            System.out.println("  password_to_encrypt - actual password to encrypt");

            System.exit(1);
        }

        String encryptedPassword = GxRepository.encrypt(password);

        System.out.println("Encrypted password is\n" + encryptedPassword);

        System.out.println();
    }
}
