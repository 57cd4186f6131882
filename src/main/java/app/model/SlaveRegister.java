package app.model;

import data.Register;

/**
 * Represents a Modbus slave register.
 * Holds a slave id together with the register value used when slave transactions are processed.
 */
 
class SlaveRegister
{
    private int reserved = 0;
    private int slaveId = 0;
    /**
     * Null until setValue is called, so getValue returns null before then.
     */
    private Register value = null;

    /**
     * Returns the Modbus slave id of the register.
     * @return The Modbus slave id of the register;
     */

    public int getSlaveId(){return slaveId;}

    /**
     * Sets the Modbus slave id of this register.
     * @param slaveId The new Modbus slave id of this register.
     */

    public void setSlaveId(int slaveId){this.slaveId = slaveId;}

    /**
     * Returns the actual register within the slave holding the simulated value.
     * @param reg Not used; the single held value is returned.
     * @return The register held
     */

    public Register getValue(int reg){return value;}

    /**
     * Sets the actual register within the slave holding the simulated value.
     * @param value The simulated value to set for the register.
     */

    public void setValue(Register value){this.value = value;}
}
