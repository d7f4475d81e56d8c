/*
 * Dispatches a batch of management events to listeners and runs as a Callable. handleEvents walks
 * each event that has a complete header: it collects farm events and domain updates that change
 * farmId, refreshes data sources for dbServer and dataSource events, and passes the event to every
 * configuration listener. After the loop, migrations are handled in random order; each one sets
 * the org context, reloads metadata and notifies farm listeners in priority order, and then the
 * whole batch is announced. Farm updates are announced last, in arrival order.
 */
package com.syratec.svc.base.mgmt.event;

import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.OrgContext;
import com.syratec.core.db.DataSourceFactory;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.farm.FarmInfoService;
import com.syratec.svc.base.util.Utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FarmEventsTask implements Callable<Object> {
	
	private final static ILogger LOG = Log4jLogger.build(FarmEventsTask.class);

	/**
	 * farmInfoService and securityService are null-checked before use, but both listener
	 * collections are iterated directly and so must be non-null.
	 */
	public static class Context {
		final FarmInfoService farmInfoService;
		final ISecurityService securityService;
		final Collection<IFarmEventListener> listeners;
		final Collection<IConfigurationListener> configurationListeneres;
		
		Context(FarmInfoService farmInfoService, ISecurityService service, Collection<IFarmEventListener> listeners,
				Collection<IConfigurationListener> configurationListeneres){
			this.farmInfoService = farmInfoService;
			this.securityService = service;
			this.listeners = listeners;
			this.configurationListeneres = configurationListeneres;
		}
	}
	
	private final Context context;
	private final Events events;
	
	public FarmEventsTask(Context context, Events events) {
		this.context = context;
		this.events = events;
	}

	@Override
	public Object call() throws Exception {
		LOG.info("FarmEventsTask.call: {}", Utils.toJSONString(events));
		handleEvents(events);
		return Boolean.TRUE;
	}
	
	private void processFarmEvent(Event event, List<Event> farmEvents) {
		if (event.getResourceId() == null || event.getAction() == null) return;			
		
		farmEvents.add(event);
	}
	
	
	public void handleEvents(Events events) {
		LOG.trace("handleEvents {}", events);
		if (events == null || events.getEvents() == null || (events.getEvents().isEmpty())) { 
			return;
		}
		
		List<Event> migrationEvents = null;
		List<Event> farmEvents = new ArrayList<>();
		for (Event event : events.getEvents()) {
			// An event without a complete header is skipped entirely, so it does not reach the
			// configuration listeners either.
			if (!event.hasHeader()) {
				// TODO validate update fields as well 
				continue;
			}
			// hasHeader guarantees a non-null resource here, which a switch on a String requires.
			switch (event.getResource()) {
				case "farm":
					processFarmEvent(event, farmEvents);
					break;
				case "domain":
					migrationEvents = handleDomainEvent(migrationEvents, event);
					break;
				case "config":
				case "user":
				case "loggingProject":
					break;
				case "dbServer":
				case "dataSource":
					DataSourceFactory.onDatasourcesUpdated();
					break;
				default:
					LOG.warn("No handlers for event: {}", Utils.toJSONString(events));
					break;
			}			
			// Every event with a header reaches the configuration listeners after its
			// resource-specific step, including resources that have no handler.
			invokeConfigurationListeners(event);
		}

		// Migrations are always handled before farm updates, whatever their order in the batch.
		handleMigrationEvents(migrationEvents);
		handleFarmEvents(farmEvents);
	}

	private List<Event> handleDomainEvent(List<Event> migrationEvents, Event event) {
		switch (event.getAction()) {
			case "update":
				// Only a domain update that carries a farmId field counts as a migration. The list
				// starts as null and the result is assigned back, which is why
				// handleMigrationEvents treats null as meaning no migrations.
				if (event.getField(FieldName.FARM_ID).isPresent()) {
					migrationEvents = Utils.addToNullArray(migrationEvents, event);
				}
				break;
			default:
				LOG.warn("No handlers for event: {}", Utils.toJSONString(events));
				break;
		}
		return migrationEvents;	
	}
	
	private void invokeConfigurationListeners(Event event) {
		context.configurationListeneres.forEach(listener -> {
			try {
				listener.onConfigurationChanged(event);
			} catch (Exception e) {
				LOG.error("Exception when processing configuration event " + event + " on listener " + listener, e);
				// only log, so that the remaining listeners are still invoked
			}
		});
	}
	
	private void handleMigrationEvents(List<Event> migrationEvents) {
		if (migrationEvents != null) {
			// The order of the migrations is randomized, using a seed taken from SecureRandom.
			Collections.shuffle(migrationEvents, new Random(new SecureRandom().nextLong()));
			// domainMigrated returns null for events without a resource id or update fields, and
			// those are left out of the batch. Domains whose handling threw an exception are kept,
			// because the data is returned after the exception is caught.
			Collection<DomainMigratedData> migratedDomains = migrationEvents.stream()
				.map(this::domainMigrated)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
			// The batch call goes to listeners in collection order, not by priority, and it is
			// made even when filtering left the collection empty.
			notifyListeners(context.listeners.stream(), listener -> 
				listener.domainsMigrated(migratedDomains));
		}
	}

	private void handleFarmEvents(List<Event> farmsEvents) {
		// For each farm event every listener receives its own new FarmUpdatedData, so the resource
		// id is parsed once per listener.
		if (!farmsEvents.isEmpty()) {
			farmsEvents.stream().forEach(this::farmUpdated);
		}
	}
	
	private void farmUpdated(Event event) {
		LOG.trace("farmUpdated {}", event);
		notifyListeners(context.listeners.stream(), 
			listener -> listener.farmUpdated(new FarmUpdatedData(event)));
	}
	
	private DomainMigratedData domainMigrated(Event event) {
		LOG.trace("domainMigrated {}", event);
		if (event == null || event.getResourceId() == null || !event.hasUpdateFields()) return null;
		
		DomainMigratedData domainMigratedData = new DomainMigratedData(event);	
		try {
			if (!context.listeners.isEmpty()) {
				// The org context is set to the domain before the metadata reload and is not
				// cleared in this method.
				OrgContext.setContext(domainMigratedData.getDomainId());
				// The domain counts as outgoing when isFarmManaged reports that the farm it left
				// is managed.
				boolean isDomainOutgoing = isFarmManaged(domainMigratedData.getMigratedFromFarmId());
				if (isDomainOutgoing) {
					// set context when the domain is the outgoing one
					ExecutionContext.put("reloadJMSHost", true);
					ExecutionContext.put("reloadWebSession", true);
				}
				
				Metadata newMetadata = reloadMetadata(domainMigratedData.getDomainId(), domainMigratedData.getMigratedToFarmId());	
				
				if (isDomainOutgoing) {
					ExecutionContext.clearContext("reloadWebSession");
				}
				if (newMetadata == null) LOG.warn("Unable to re-load metadata for domain={}", domainMigratedData.getDomainId());
			
				LOG.trace("ExecutionContext={}", ExecutionContext.getContext());
				// Listeners are sorted ascending by getMigrationHandlingPriority, so lower values
				// run first, and newMetadata may be null.
				notifyListeners(context.listeners.stream().sorted(Comparator.comparing(IFarmEventListener::getMigrationHandlingPriority)), 
					listener -> listener.domainMigrated(domainMigratedData, newMetadata));					
			} else {
				LOG.warn("No IFarmEventListener found to handle domainMigrated event={}", Utils.toJSONString(event));
			}
			
		} catch (Exception e){
			// Any failure while reloading or notifying is logged, and the data is still returned.
			LOG.catching(e);
		}
		return domainMigratedData;
	}
	
	/* Exceptions thrown by a listener are only logged,
	 * so the remaining listeners are still notified.
	 */
	private void notifyListeners(Stream<IFarmEventListener> listeners, 
			Consumer<IFarmEventListener> consumer) {
		// forEachOrdered keeps the stream's order, sorted or not, and catching Throwable means
		// even an Error from one listener does not stop the others.
		listeners.forEachOrdered(listener -> {
			try {
				consumer.accept(listener);
			} catch (Throwable t){
				LOG.catching(t);
			}
		});
	}

	private Metadata reloadMetadata(Long domainId, Long migratedToFarmId) {
		LOG.info("reloadMetadata(domainId='<>', migratedToFarmId='<>')", domainId, migratedToFarmId);
		// The security service is not called, and null is returned, when there is no security
		// service or the destination farm is unknown.
		if (context.securityService != null && migratedToFarmId != null) {
			return (Metadata) LOG.infoExit("reloadMetadata returns '<>'",
					context.securityService.loadMetadata(domainId.longValue(), migratedToFarmId.longValue()));
		}
		return (Metadata) LOG.infoExit("reloadMetadata returns '<>'", null);
	}	
	
	public boolean isFarmManaged(Long farmId) {
		LOG.info("isFarmManaged(farmId='<>')", farmId);
		// Returns false when no farmInfoService is configured, and otherwise passes farmId, even
		// when it is null, straight to the service.
		return (Boolean) LOG.infoExit("isFarmManaged returns '<>'",
				context.farmInfoService != null && context.farmInfoService.isFarmManaged(farmId));
	}
}
