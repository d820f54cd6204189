/*
 * Builds and holds the whole desktop object graph as one lazily created singleton. The constructor
 * loads DesktopRuntimeConfig, then wires objects in dependency order: session and staff context,
 * the SQLite data source and transaction manager, local repositories, HTTP API clients, domain
 * services, conflict resolvers, sync managers and finally the SyncCoordinator. Several objects are
 * shared across that graph, notably one DesktopSessionStore, one HttpClient, one data source, one
 * TxManager and one LocationId, so state set through one getter is seen by every component that
 * received the same instance. Getters only return these fields; nothing is rebuilt until reset is
 * called.
 */
package at.ralrimex.core.config;

import at.ralrimex.core.api.CategorySyncApiClient;
import at.ralrimex.core.api.CustomerSyncApiClient;
import at.ralrimex.core.api.DesktopAuthApiClient;
import at.ralrimex.core.api.DeviceApiClient;
import at.ralrimex.core.api.HttpClientFactory;
import at.ralrimex.core.api.InventorySyncApiClient;
import at.ralrimex.core.api.OrderSyncApiClient;
import at.ralrimex.core.api.ProductSyncApiClient;
import at.ralrimex.core.api.RentalSyncApiClient;
import at.ralrimex.core.auth.AuthenticatedStaffContext;
import at.ralrimex.core.auth.DesktopDeviceContext;
import at.ralrimex.core.auth.DesktopSessionStore;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.implementation.CategoryLocalRepositoryImpl;
import at.ralrimex.core.repo.implementation.CustomerLocalRepositoryImpl;
import at.ralrimex.core.repo.implementation.DeviceLocalRepositoryImpl;
import at.ralrimex.core.repo.implementation.InventoryTxnLocalRepositoryImpl;
import at.ralrimex.core.repo.implementation.OrderLineLocalRepositoryImpl;
import at.ralrimex.core.repo.implementation.OrderLocalRepositoryImpl;
import at.ralrimex.core.repo.implementation.ProductInventoryLocalRepositoryImpl;
import at.ralrimex.core.repo.implementation.ProductLocalRepositoryImpl;
import at.ralrimex.core.repo.implementation.ProductUnitLocalRepositoryImpl;
import at.ralrimex.core.repo.implementation.RentalLineLocalRepositoryImpl;
import at.ralrimex.core.repo.implementation.RentalLocalRepositoryImpl;
import at.ralrimex.core.repo.implementation.SyncCursorRepositoryImpl;
import at.ralrimex.core.repo.interfaces.CategoryLocalRepository;
import at.ralrimex.core.repo.interfaces.CustomerLocalRepository;
import at.ralrimex.core.repo.interfaces.DeviceLocalRepository;
import at.ralrimex.core.repo.interfaces.InventoryTxnLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLineLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductInventoryLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLineLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLocalRepository;
import at.ralrimex.core.repo.interfaces.SyncCursorRepository;
import at.ralrimex.core.services.CategoryService;
import at.ralrimex.core.services.CustomerService;
import at.ralrimex.core.services.InventoryReconciliationService;
import at.ralrimex.core.services.InventoryService;
import at.ralrimex.core.services.OrderService;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.core.services.RentalService;
import at.ralrimex.core.services.ReportService;
import at.ralrimex.core.sync.bootstrap.DeviceBootstrapService;
import at.ralrimex.core.sync.conflict.ConflictResolutionService;
import at.ralrimex.core.sync.conflict.ConflictService;
import at.ralrimex.core.sync.conflict.resolution.CustomerConflictResolver;
import at.ralrimex.core.sync.conflict.resolution.OrderConflictResolver;
import at.ralrimex.core.sync.conflict.resolution.ProductConflictResolver;
import at.ralrimex.core.sync.conflict.resolution.RentalConflictResolver;
import at.ralrimex.core.sync.manager.CategorySyncManager;
import at.ralrimex.core.sync.manager.CustomerSyncManager;
import at.ralrimex.core.sync.manager.InventorySyncManager;
import at.ralrimex.core.sync.manager.OrderSyncManager;
import at.ralrimex.core.sync.manager.ProductSyncManager;
import at.ralrimex.core.sync.manager.RentalSyncManager;
import at.ralrimex.core.sync.manager.SyncCursorManager;
import at.ralrimex.core.sync.util.SyncCoordinator;
import at.ralrimex.core.tx.SQLiteTxManager;
import at.ralrimex.core.tx.TxManager;
import at.ralrimex.domain.identity.DeviceType;
import at.ralrimex.domain.identity.LocationId;

import java.net.http.HttpClient;
import java.nio.file.Paths;
import java.util.List;

/**
 * Final with a private constructor, so getInstance is the only way to get one.
 */
public final class DesktopAppConfig {

    /**
     * Created on the first getInstance call and dropped by reset; guarded by the class lock of the
     * two synchronized static methods.
     */
    private static DesktopAppConfig INSTANCE;

    private final HttpClient httpClient;
    private final ProductSyncApiClient productSyncApiClient;
    private final CustomerSyncApiClient customerSyncApiClient;
    private final CategorySyncApiClient categorySyncApiClient;
    private final RentalSyncApiClient rentalSyncApiClient;
    private final InventorySyncApiClient inventorySyncApiClient;
    private final OrderSyncApiClient orderSyncApiClient;
    private final DeviceApiClient deviceApiClient;

    /**
     * No getter exposes the data source provider; other code reaches the database through the
     * repositories and txManager.
     */
    private final SQLiteDataSourceProvider dataSourceProvider;
    private final TxManager txManager;

    private final ProductLocalRepository productLocalRepo;
    private final ProductUnitLocalRepository productUnitLocalRepo;
    private final CustomerLocalRepository customerRepo;
    private final CategoryLocalRepository categoryRepo;
    private final RentalLocalRepository rentalRepo;
    private final RentalLineLocalRepository rentalLineRepo;
    private final OrderLocalRepository orderRepo;
    private final OrderLineLocalRepository orderLineRepo;

    private final ProductInventoryLocalRepository productInventoryRepo;
    private final InventoryTxnLocalRepository inventoryRepo;
    private final DeviceLocalRepository deviceRepo;
    private final SyncCursorRepository syncCursorRepo;

    /**
     * Built from the four conflict resolvers; its getter is getResolutionService.
     */
    private final ConflictResolutionService resolutionService;

    private final ProductService productService;
    private final CustomerService customerService;
    private final CategoryService categoryService;
    private final RentalService rentalService;
    private final ConflictService conflictService;
    private final InventoryService inventoryService;
    private final OrderService orderService;
    private final InventoryReconciliationService inventoryReconciliationService;
    private final DeviceBootstrapService deviceBootstrapService;

    private final ReportService reportService;

    private final ProductSyncManager productSyncManager;
    private final CustomerSyncManager customerSyncManager;
    private final CategorySyncManager categorySyncManager;
    private final RentalSyncManager rentalSyncManager;
    private final InventorySyncManager inventorySyncManager;
    private final OrderSyncManager orderSyncManager;
    private final SyncCoordinator syncCoordinator;
    private final SyncCursorManager syncCursorManager;
    
    private final RentalConflictResolver rentalConflictResolver;
    private final OrderConflictResolver orderConflictResolver;
    private final ProductConflictResolver productConflictResolver;
    
    /**
     * Parsed once from the runtime config and handed to the inventory repositories, the sync and
     * device API clients and several services, so all of them work on the same location.
     */
    private final LocationId locationId;
    private final DeviceDescriptor deviceDescriptor;
    private final DesktopAuthApiClient desktopAuthApiClient;

    /**
     * One store for the whole app: the staff context and the sync and device API clients all read
     * this same instance.
     */
    private final DesktopSessionStore sessionStore;
    private final AuthenticatedStaffContext authenticatedStaffContext;
    private final DesktopDeviceContext deviceContext;

    

    /**
     * Synchronized so concurrent first calls cannot build two graphs; later calls return the
     * cached instance without rebuilding.
     */
    public static synchronized DesktopAppConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DesktopAppConfig();
        }
        return INSTANCE;
    }

    /**
     * Only drops the reference; the next getInstance runs the constructor again, reloading runtime
     * config and creating a new, empty session store, so objects fetched earlier still point at
     * the old graph.
     */
    public static synchronized void reset() {
        INSTANCE = null;
    }

    /**
     * Any exception here, such as an unknown device type name, propagates out of getInstance and
     * leaves INSTANCE null, so the next call retries.
     */
    private DesktopAppConfig() {
    	
    	DesktopRuntimeConfig runtime = DesktopRuntimeConfig.load();

    	String baseUrl = runtime.getBaseUrl();
    	// A relative database path is resolved against the process working directory, so the same
    	// config can open different files depending on where the app is started.
    	String localDB = Paths.get(runtime.getLocalDbPath()).toAbsolutePath().toString();

        // Must be set before the repositories, API clients and services below, all of which
        // receive it.
        this.locationId = LocationId.of(runtime.getLocationId());

        // Enum valueOf needs the exact constant name and throws IllegalArgumentException for
        // anything else, including a different letter case; a null name throws
        // NullPointerException.
        this.deviceDescriptor = new DeviceDescriptor(
                runtime.getDeviceName(),
                runtime.getAppVersion(),
                DeviceType.valueOf(runtime.getDeviceType())
        );


    	// Created before everything that reads the session, because the staff context and the API
    	// clients below are handed this instance.
    	this.sessionStore = new DesktopSessionStore();
        this.authenticatedStaffContext = new AuthenticatedStaffContext(sessionStore);
        
        this.httpClient = HttpClientFactory.createClient();

        // Every repository and the transaction manager are built on this one provider for the
        // local database path.
        this.dataSourceProvider = new SQLiteDataSourceProvider(localDB);
        this.txManager = new SQLiteTxManager(dataSourceProvider);

        // Repositories come before the services, managers and device context that take them as
        // constructor arguments.
        this.productLocalRepo = new ProductLocalRepositoryImpl(dataSourceProvider);
        this.productUnitLocalRepo = new ProductUnitLocalRepositoryImpl(dataSourceProvider);
        this.customerRepo = new CustomerLocalRepositoryImpl(dataSourceProvider);
        this.categoryRepo = new CategoryLocalRepositoryImpl(dataSourceProvider);
        this.rentalRepo = new RentalLocalRepositoryImpl(dataSourceProvider);
        this.rentalLineRepo = new RentalLineLocalRepositoryImpl(dataSourceProvider);
        // Only the two inventory repositories are given the location id, alongside the data
        // source.
        this.productInventoryRepo = new ProductInventoryLocalRepositoryImpl(dataSourceProvider, locationId); 
        this.inventoryRepo = new InventoryTxnLocalRepositoryImpl(dataSourceProvider, locationId);
        this.orderRepo = new OrderLocalRepositoryImpl(dataSourceProvider);
        this.orderLineRepo = new OrderLineLocalRepositoryImpl(dataSourceProvider);
        this.deviceRepo = new DeviceLocalRepositoryImpl(dataSourceProvider);
        this.syncCursorRepo = new SyncCursorRepositoryImpl(dataSourceProvider);
        // Needs deviceRepo, so it follows the repositories; it must precede the API clients, which
        // receive it.
        this.deviceContext = new DesktopDeviceContext(this.deviceRepo);
        
        // Each sync API client gets the same shared HttpClient, base URL, location, session store
        // and device context, so a session set or cleared later applies to all of them.
        this.productSyncApiClient = new ProductSyncApiClient(httpClient, baseUrl, locationId, sessionStore, deviceContext);
        this.customerSyncApiClient = new CustomerSyncApiClient(httpClient, baseUrl, locationId, sessionStore, deviceContext);
        this.categorySyncApiClient = new CategorySyncApiClient(httpClient, baseUrl, locationId, sessionStore, deviceContext);
        this.rentalSyncApiClient = new RentalSyncApiClient(httpClient, baseUrl, locationId, sessionStore, deviceContext);
        this.inventorySyncApiClient = new InventorySyncApiClient(httpClient, baseUrl, locationId, sessionStore, deviceContext);
        this.orderSyncApiClient = new OrderSyncApiClient(httpClient, baseUrl, locationId, sessionStore, deviceContext);
        this.deviceApiClient = new DeviceApiClient(httpClient, baseUrl, locationId, sessionStore, deviceContext);
        // The auth client gets only the HttpClient and base URL, not the session store or device
        // context.
        this.desktopAuthApiClient = new DesktopAuthApiClient(httpClient, baseUrl);
        
        // Inventory service is built first because the product, rental and order services each
        // receive it.
        this.inventoryService = new InventoryService(productInventoryRepo, inventoryRepo, orderRepo, orderLineRepo, productUnitLocalRepo, locationId);
        this.productService = new ProductService(inventoryService, productLocalRepo, productUnitLocalRepo, locationId, orderRepo, orderLineRepo);
        this.customerService = new CustomerService(customerRepo);
        this.categoryService = new CategoryService(categoryRepo);
        this.rentalService = new RentalService(authenticatedStaffContext, rentalRepo, rentalLineRepo, txManager, productLocalRepo, productUnitLocalRepo, customerRepo, locationId, inventoryService);
        this.inventoryReconciliationService = new InventoryReconciliationService(productLocalRepo, productUnitLocalRepo, productInventoryRepo, txManager);
        // Takes rentalService, so it must come after the rental service is built.
        this.orderService = new OrderService(authenticatedStaffContext, orderRepo, orderLineRepo, productLocalRepo, productUnitLocalRepo, customerRepo, txManager, locationId, rentalService, inventoryService);

        // Gathers the six services built above, so it must follow all of them.
        this.conflictService = new ConflictService(productService, customerService, rentalService, categoryService, inventoryService, orderService);
        // Receives the device repository and device API client together with the configured
        // location and descriptor.
        this.deviceBootstrapService = new DeviceBootstrapService(deviceRepo, deviceApiClient, locationId, deviceDescriptor);
        
        // Resolvers are kept in fields and also collected into the resolution service list below.
        this.rentalConflictResolver = new RentalConflictResolver(rentalRepo, rentalLineRepo, productUnitLocalRepo, inventoryRepo, inventoryReconciliationService, txManager);
        this.orderConflictResolver = new OrderConflictResolver(orderRepo, orderLineRepo, productUnitLocalRepo, txManager);
        this.productConflictResolver = new ProductConflictResolver(productService); 
        // List.of produces an unmodifiable list and rejects null elements, so every resolver must
        // exist by now; the customer resolver is created inline and not kept in a field.
        this.resolutionService = new ConflictResolutionService(List.of(rentalConflictResolver, orderConflictResolver, productConflictResolver,
                new CustomerConflictResolver(customerService)));

        
        // One cursor manager is shared by all six sync managers and the report service, so it is
        // built before them.
        this.syncCursorManager = new SyncCursorManager(syncCursorRepo);
        // Product sync receives the reconciliation service and transaction manager, unlike the
        // other sync managers.
        this.productSyncManager = new ProductSyncManager(productLocalRepo, productUnitLocalRepo, productSyncApiClient, inventoryReconciliationService, txManager, syncCursorManager,inventoryRepo);
        this.customerSyncManager = new CustomerSyncManager(customerRepo, customerSyncApiClient, syncCursorManager);
        this.categorySyncManager = new CategorySyncManager(categoryRepo, categorySyncApiClient, syncCursorManager);
        this.rentalSyncManager = new RentalSyncManager(rentalRepo, rentalLineRepo, productLocalRepo, productUnitLocalRepo, customerRepo, inventoryRepo, rentalSyncApiClient, syncCursorManager);
        this.inventorySyncManager = new InventorySyncManager(inventoryRepo, productInventoryRepo, productLocalRepo, productUnitLocalRepo, rentalRepo, inventorySyncApiClient, syncCursorManager);
        this.orderSyncManager = new OrderSyncManager(orderRepo, orderLineRepo, productLocalRepo, productUnitLocalRepo, customerRepo, orderSyncApiClient, syncCursorManager);
        
        // Built after productService and syncCursorManager, both of which it receives.
        this.reportService = new ReportService(inventoryRepo, productInventoryRepo, productLocalRepo, productUnitLocalRepo, rentalRepo, orderRepo, productService, syncCursorManager);

        
        
        // Built last: it takes all six sync managers, the bootstrap service, and its own reference
        // to the shared HttpClient and base URL.
        this.syncCoordinator = new SyncCoordinator(productSyncManager, customerSyncManager, categorySyncManager, rentalSyncManager, inventorySyncManager, orderSyncManager, deviceBootstrapService, httpClient, baseUrl);
    }


    /**
     * Same client instance used by every API client and the sync coordinator.
     */
    public HttpClient getHttpClient() {
		return httpClient;
	}

	public ProductSyncApiClient getProductSyncApiClient() {
		return productSyncApiClient;
	}

	public CustomerSyncApiClient getCustomerSyncApiClient() {
		return customerSyncApiClient;
	}

	public CategorySyncApiClient getCategorySyncApiClient() {
		return categorySyncApiClient;
	}

	public RentalSyncApiClient getRentalSyncApiClient() {
		return rentalSyncApiClient;
	}

	/**
	 * Shared SQLite transaction manager also held by the rental, order and reconciliation
	 * services, two conflict resolvers and product sync.
	 */
	public TxManager getTxManager() {
		return txManager;
	}

	public ProductLocalRepository getProductLocalRepo() {
		return productLocalRepo;
	}

	public ProductUnitLocalRepository getProductUnitLocalRepo() {
		return productUnitLocalRepo;
	}

	public CustomerLocalRepository getCustomerRepo() {
		return customerRepo;
	}

	public CategoryLocalRepository getCategoryRepo() {
		return categoryRepo;
	}

	public RentalLocalRepository getRentalRepo() {
		return rentalRepo;
	}

	public RentalLineLocalRepository getRentalLineRepo() {
		return rentalLineRepo;
	}

	/**
	 * Repository built with the configured location id.
	 */
	public ProductInventoryLocalRepository getProductInventoryRepo() {
		return productInventoryRepo;
	}

	public InventoryTxnLocalRepository getInventoryRepo() {
		return inventoryRepo;
	}

	public DeviceLocalRepository getDeviceRepo() {
		return deviceRepo;
	}

	public ProductService getProductService() {
		return productService;
	}

	public CustomerService getCustomerService() {
		return customerService;
	}

	public CategoryService getCategoryService() {
		return categoryService;
	}

	/**
	 * The same instance the product, rental and order services hold.
	 */
	public InventoryService getInventoryService() {
		return inventoryService;
	}

	public RentalService getRentalService() {
		return rentalService;
	}
	
	public InventoryReconciliationService getInventoryReconciliationService() {
		return inventoryReconciliationService;
	}
	
	public ConflictService getConflictService() {
		return conflictService;
	}
	
	public DeviceBootstrapService getDeviceBootstrapService() {
		return deviceBootstrapService;
	}

	/**
	 * Resolution service holding the rental, order, product and customer resolvers in that list
	 * order.
	 */
	public ConflictResolutionService getResolutionService() {
		return resolutionService;
	}


	public OrderService getOrderService() {
		return orderService;
	}


	public ReportService getReportService() {
		return reportService;
	}


	public ProductSyncManager getProductSyncManager() {
		return productSyncManager;
	}

	
	public CustomerSyncManager getCustomerSyncManager() {
		return customerSyncManager;
	}

	
	public CategorySyncManager getCategorySyncManager() {
		return categorySyncManager;
	}
	
	public RentalSyncManager getRentalSyncManager() {
		return rentalSyncManager;
	}

	/**
	 * Coordinator wired to every sync manager, including the inventory and order managers that
	 * have no getter of their own.
	 */
	public SyncCoordinator getSyncCoordinator() {
		return syncCoordinator;
	}

	public SyncCursorManager getSyncCursorManager() {
		return syncCursorManager;
	}
	
	/**
	 * Fixed for the life of this instance; only reset followed by getInstance reloads it.
	 */
	public LocationId getLocationId() {
		return locationId;
	}

	public DeviceDescriptor getDeviceDescriptor() {
		return deviceDescriptor;
	}
	
	public DesktopAuthApiClient getDesktopAuthApiClient() {
		return desktopAuthApiClient;
	}

	/**
	 * Setting or clearing a session here affects every component that received this store,
	 * including AuthenticatedStaffContext.
	 */
	public DesktopSessionStore getSessionStore() {
		return sessionStore;
	}
	
	public AuthenticatedStaffContext getAuthenticatedStaffContext() {
		return authenticatedStaffContext;
	}

	/**
	 * Reads through the same deviceRepo instance that the bootstrap service receives.
	 */
	public DesktopDeviceContext getDeviceContext() {
		return deviceContext;
	}
}
