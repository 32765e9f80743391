/*
 * Turns command-line arguments into configuration entries. Each "name=value" argument is stored
 * under its name, and each argument without '=' is stored under a positional key.
 */
package com.selteria.etl.config;

public class GxCmdLineConfig
        extends GxAbstractConfig {
    protected String[] m_Args;

    public GxCmdLineConfig(String[] args) throws Throwable {
        super();
        // The array is copied so that later changes to the caller's array do not alter what read
        // sees.
        m_Args = new String[args.length];
        System.arraycopy(args, 0, m_Args, 0, args.length);
        read();
    }

    public void read() throws Throwable {
        int count = 0;
        for (int i = 0; i < m_Args.length; i++) {
            String s = m_Args[i];
            int pos = s.indexOf('=');
            String name;
            String value;
            // Positional keys count only arguments without '='; for example, args "a", "x=1", "b"
            // give "[0]"="a", "x"="1" and "[1]"="b".
            if (pos == -1) {
                name = "[" + count + "]";
                value = s;
                count++;
            } else {
                // The split is at the first '=', so "x=a=b" stores "a=b" under "x".
                name = s.substring(0, pos);
                value = s.substring(pos + 1);
            }
            set(name, value);
        }
    }
}
