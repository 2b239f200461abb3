// Stand-in for the installer framework's input panel (com.branerix.install.base): one labelled text
// or password field per label, filled from getTexts() (or getDefaultText where that gives nothing).
package com.branerix.install.base;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public abstract class BaseEditPanel extends BaseTextPanel
{
    private static final long serialVersionUID = 1L;

    protected JTextField[] m_tf;

    public boolean setupUI() throws Exception
    {
        super.setupUI();
        String[] labels = getLabels();
        String[] texts = getTexts();
        JPanel fields = new JPanel(new GridLayout(labels.length, 2));
        m_tf = new JTextField[labels.length];
        for (int i = 0; i < labels.length; i++)
        {
            String text = texts[i] == null || texts[i].equals("") ? getDefaultText(i) : texts[i];
            m_tf[i] = isPasswordField(i) ? new JPasswordField(text, 20) : new JTextField(text, 20);
            fields.add(new JLabel(labels[i]));
            fields.add(m_tf[i]);
        }
        add(fields, BorderLayout.CENTER);
        setFocus();
        return true;
    }

    protected abstract String[] getLabels();

    protected abstract String[] getTexts();

    protected abstract boolean isPasswordField(int index);

    protected abstract String getDefaultText(int index);

    protected abstract void setFocus();
}
