// Stand-in for the installer framework's question dialog (com.branerix.install.utils). Without a
// display it asks on the console: the answer is read from standard input as the number or the text
// of a choice; an empty line or the end of input takes the first choice, the dialog's default button.
package com.branerix.install.utils;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ChoiceDialog
{
    private String m_answer = "";

    public void create(String title, String msg, Vector<String> choices)
    {
        m_answer = choices.get(0);
        if (!GraphicsEnvironment.isHeadless())
        {
            int i = JOptionPane.showOptionDialog(null, msg, title, JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get(0));
            m_answer = i < 0 ? "" : choices.get(i);
            return;
        }
        System.out.println(title + ": " + msg);
        for (int i = 0; i < choices.size(); i++)
            System.out.println("  " + (i + 1) + ") " + choices.get(i));
        try
        {
            // Byte by byte, so that the next question still finds its own line.
            StringBuilder sb = new StringBuilder();
            for (int c = System.in.read(); c >= 0 && c != '\n'; c = System.in.read())
                sb.append((char) c);
            String line = sb.toString().trim();
            for (int i = 0; i < choices.size(); i++)
                if (line.equals(String.valueOf(i + 1)) || line.equalsIgnoreCase(choices.get(i)))
                    m_answer = choices.get(i);
        }
        catch (IOException e)
        {
            LogFile.Log(e.getMessage(), 20);
        }
        System.out.println("  > " + m_answer);
    }

    public String getAnswer()
    {
        return m_answer;
    }
}
