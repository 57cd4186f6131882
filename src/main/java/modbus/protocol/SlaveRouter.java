/*
 * Acts as a ModbusSender that hands each request to registered processors by slave id, keeping
 * them in insertion order.
 */
package modbus.protocol;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SlaveRouter
    implements ModbusSender
{
    private final List slaves = new LinkedList();

    public void addSlave(ModbusBaseProcessor slave)
    {
        slaves.add(slave);
    }

    public void removeSlave(ModbusBaseProcessor slave)
    {
        slaves.remove(slave);
    }

    public List getSlaves()
    {
        // Returns a copy, so callers cannot change the routing list through it.
        return new LinkedList(slaves);
    }

    public int getSlaveCount()
    {
        return slaves.size();
    }

    public ModbusResponse sendRequest(ModbusRequest request)
        throws ModbusException
    {
        int slaveId = request.getSlaveId();

        Iterator iter = slaves.iterator();
        while (iter.hasNext())
        {
            ModbusBaseProcessor slave = (ModbusBaseProcessor)iter.next();

            // Id 0 is a broadcast: every processor gets the request, their responses are dropped,
            // and a response built from the request is returned. Otherwise the first processor
            // with a matching id answers and later duplicates are never reached.
            if (slaveId != 0&& slaveId != slave.getSlaveId())
                continue;

            ModbusResponse response = slave.sendRequest(request);

            if (slaveId != 0)
                return response;
        }

        if (slaveId == 0)
            return request.buildResponse();
        else
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "No such slave id");
    }

    public void close()
    {
        Iterator iter = slaves.iterator();
        while (iter.hasNext())
        {
            ModbusBaseProcessor slave = (ModbusBaseProcessor)iter.next();

            slave.close();
        }
    }
}
