/*
 * Observer that ConnectionProxy also calls directly when the link comes up and when services are
 * discovered.
 */
package com.dalrivik.es_bluetooth;

import java.util.Observable;
import java.util.Observer;

public interface ConnectionActivity extends Observer
{
     void update(Observable observable, Object obj);
     void connected();
     void servicesDiscovered();
}
