package talvodor.Communication;

/**
 * Marks a transport that exchanges packets with the client.
 */
public interface IPacketGateway
{
}
