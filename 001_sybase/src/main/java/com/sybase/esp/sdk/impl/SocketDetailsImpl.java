/*
 * A plain holder for a socket's send and receive buffer sizes and interface MTU; the getters
 * return fields that this package sets directly.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.data.SocketDetails;

/**
 * The implementation of the SocketDetails interface.
 */
public class SocketDetailsImpl implements SocketDetails {

    @Override
    public int getSendBufferSize() {
        return m_sendBufferSize;
    }

    @Override
    public int getReceiveBufferSize() {
        return m_receiveBufferSize;
    }

    @Override
    public int getInterfaceMtu() {
        return m_interfaceMtu;
    }

    int m_sendBufferSize;
    int m_receiveBufferSize;
    int m_interfaceMtu;

}
