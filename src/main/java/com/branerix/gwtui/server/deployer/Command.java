package com.branerix.gwtui.server.deployer;

/**
 * The commands of the workbench deployer, as given in the "command" parameter (in any case).
 */
public enum Command
{
    PING, LIST, DEPLOY, START, STOP;

    public static Command getCommand(String a_command) throws DeployerException
    {
        for (Command command : values())
        {
            if (command.name().equalsIgnoreCase(a_command))
            {
                return command;
            }
        }
        throw new DeployerException("Unknown command: " + a_command);
    }
}
