/*
 * Sends a network choice to the watch. read emits one byte, except for choice 3, which also
 * carries an address, a port and an optional version.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.CommonUtils;

public class NetSelectPacket extends BasePacket {
    public byte net;

    /**
     * Set only by the four-argument constructor; parse leaves them untouched.
     */
    int iIp;
    short sPort;
    int iVersion;

    public NetSelectPacket(byte net)
    {
        this.net = net;
    }

    public NetSelectPacket(byte net, int iIp, short sPort, int iVersion)
    {
        this.net = net;
        this.iIp = iIp;
        this.sPort = sPort;
        this.iVersion = iVersion;
    }

    @Override
    public byte getType()
    {
        return PacketType.WATCH_NET_SELECT;
    }

    @Override
    public void parse(byte[] data) {
        net = data[0];
        XJKLog.i("NetSelectPacket","网络选择消息");
    }

    @Override
    public byte[] read() {
        byte[] result;
        if(net == 3){
            // The choice byte, 4-byte IP and 2-byte port make 7 bytes, and a nonzero iVersion adds
            // 4 more for 11. A version of 0 is not sent.
            int len = 7;

            if(iVersion != 0)
            {
                len += 4;
            }

            result = new byte[len];
            result[0] = net;
            int pos=1;
            // Copied unchanged; intToBytesNet alone decides the byte order.
            int iReverseIp = iIp;
            System.arraycopy(CommonUtils.intToBytesNet(iReverseIp), 0, result, pos, 4);
            pos+=4;
            System.arraycopy(CommonUtils.shortToBytesNet(sPort), 0, result, pos, 2);

            if(iVersion != 0)
            {
                pos+=2;
                System.arraycopy(CommonUtils.intToBytesNet(iVersion), 0, result, pos, 4);
            }

        }else{
            result = new byte[]{net};
        }

        return result;
    }
}
