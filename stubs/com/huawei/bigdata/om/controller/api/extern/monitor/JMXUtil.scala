// Stand-in for the management platform's monitor API (JMX sign-in and connections), which no
// registry serves: the user and password are the environment's JMX_USER and JMX_PASSWORD.
package com.huawei.bigdata.om.controller.api.extern.monitor

import java.net.{InetAddress, Socket}
import java.rmi.server.RMIClientSocketFactory
import java.util.Collections
import javax.management.remote.{JMXAuthenticator, JMXConnector, JMXConnectorFactory, JMXPrincipal, JMXServiceURL}
import javax.security.auth.Subject

class GenricJMXAuthenticator extends JMXAuthenticator {
  override def authenticate(credentials: AnyRef): Subject = credentials match {
    case Array(user: String, password: String) if user == System.getenv("JMX_USER") && password == System.getenv("JMX_PASSWORD") =>
      val subject = new Subject()
      subject.getPrincipals.add(new JMXPrincipal(user))
      subject
    case _ => throw new SecurityException("Invalid JMX credentials.")
  }
}

class RmiClientLocalhostSocketFactory extends RMIClientSocketFactory with Serializable {
  override def createSocket(host: String, port: Int): Socket = new Socket(InetAddress.getLoopbackAddress, port)
}

object JMXUtil {
  def getJMXConnector(url: String): JMXConnector = {
    val credentials = Array(System.getenv("JMX_USER"), System.getenv("JMX_PASSWORD"))
    JMXConnectorFactory.connect(new JMXServiceURL(url), Collections.singletonMap(JMXConnector.CREDENTIALS, credentials))
  }
}
