/*
 * Callback that receives a Transport and may throw IOException while using it.
 */
package io.transport;

import java.io.IOException;

public interface TransportVisitor {
   void visit(Transport transport) throws IOException;
}
