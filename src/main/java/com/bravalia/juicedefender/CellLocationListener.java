/*
 * Cell-location listener that passes the worker's enclosing service object to its superclass.
 */
package com.bravalia.juicedefender;

final class CellLocationListener extends ServiceCellLocationListener {
	
	CellLocationListener(ServiceWorker service) {
		super(service.service);
	}

}
