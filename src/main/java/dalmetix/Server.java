package dalmetix;

import dalmetix.System.LinuxRecognizer;

import talvodor.Communication.Tcp.TcpPacketManager;

/**
 * Starts the server: finds the controllers and disks and listens for the client.
 * Arguments (optional): GPIO port, send/receive port, notify port; none or 0 takes the gateway's
 * own 3333, 4444, 5555.
 */
public final class Server
{
    private Server()
    {
    }

    public static void main(String[] args) throws Exception
    {
        // Ports not given stay 0, and arguments past the third are ignored. A non-numeric argument
        // throws NumberFormatException and nothing starts.
        int[] ports = new int[3];
        for (int i = 0; i < ports.length && i < args.length; i++)
        {
            ports[i] = Integer.parseInt(args[i]);
        }
        DrivesMediator mediator = new DrivesMediator(new LinuxRecognizer());
        TcpPacketManager.Initialize(new CommandListener(mediator), ports[0], ports[1], ports[2]);
    }
}
