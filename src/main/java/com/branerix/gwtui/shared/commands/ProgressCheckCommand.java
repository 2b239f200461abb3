package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CallInfoBase;

/**
 * Asks a session whether the action it runs is still busy (while its update says it is running).
 */
@SuppressWarnings("serial")
public class ProgressCheckCommand extends CallInfoBase {
}
