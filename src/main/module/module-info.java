/**
 * Declares the desktop core module. It reads the HTTP client, JDBC with the SQLite driver, Jackson
 * with its java.time support, SLF4J, JavaFX base and the shared domain and sync modules. It
 * exports its config, API, repository, model, service, sync and auth packages to any reader, and
 * opens most of them for deep reflection only to Jackson and JavaFX modules.
 */
module ralrimex.desktop.core {

    // Java platform
    requires java.net.http;
    // java.sql supplies the JDBC interfaces that the SQLite driver required below implements for
    // local storage.
    requires java.sql;

    // Utilities
    requires com.fasterxml.jackson.databind;
    // The jsr310 module lets Jackson read and write java.time types once it is registered on a
    // mapper.
    requires com.fasterxml.jackson.datatype.jsr310;

    // Local SQLite access
    requires org.xerial.sqlitejdbc;

    // Logging
    requires org.slf4j;

    // Shared DTO + contract modules
    requires ralrimex.shared.domain;
    requires ralrimex.shared.sync;

    // JavaFX base
    requires javafx.base;

    // ===== EXPORTS (public API) =====

    exports at.ralrimex.core.config;
    // This is exported so that other modules can construct the sync clients; an export grants
    // access to public types only, not reflection on private members.
    exports at.ralrimex.core.api;
    exports at.ralrimex.core.repo;
    exports at.ralrimex.core.models;

    // Service layer
    exports at.ralrimex.core.services;
    exports at.ralrimex.core.tx;

    exports at.ralrimex.core.repo.interfaces;
    // This package is exported but, unlike the other exported packages, never opened below, so
    // Jackson and JavaFX cannot reflect on its non-public members.
    exports at.ralrimex.core.repo.implementation;

    exports at.ralrimex.core.sync.util;
    exports at.ralrimex.core.sync.context;
    exports at.ralrimex.core.sync.mapper;
    exports at.ralrimex.core.sync.manager;

    // Sync events
    exports at.ralrimex.core.sync.event;

    // Export conflict primitives
    exports at.ralrimex.core.sync.conflict;

    // UI-facing projection models
    exports at.ralrimex.core.models.ui;

    exports at.ralrimex.core.sync.bootstrap;

    exports at.ralrimex.core.sync.conflict.resolution;
    exports at.ralrimex.core.auth;
    exports at.ralrimex.core.models.ui.report;

    // ===== REFLECTION OPENS (Jackson + FX) =====
    // Config models
    opens at.ralrimex.core.config
            to javafx.fxml, com.fasterxml.jackson.databind;

    // API clients
    opens at.ralrimex.core.api
            to javafx.fxml, com.fasterxml.jackson.databind;

    // Core models
    opens at.ralrimex.core.models
            to javafx.base, com.fasterxml.jackson.databind;

    // A qualified opens grants deep reflective access only to the modules it names; here that is
    // Jackson alone, so JavaFX cannot reflect into the services package.
    opens at.ralrimex.core.services
            to com.fasterxml.jackson.databind;

    opens at.ralrimex.core.tx
            to javafx.fxml, com.fasterxml.jackson.databind;

    opens at.ralrimex.core.repo
            to javafx.fxml, com.fasterxml.jackson.databind;

    opens at.ralrimex.core.repo.interfaces
            to com.fasterxml.jackson.databind, javafx.fxml;

    opens at.ralrimex.core.sync.context
            to com.fasterxml.jackson.databind, javafx.fxml;

    opens at.ralrimex.core.sync.mapper
            to com.fasterxml.jackson.databind, javafx.fxml;

    opens at.ralrimex.core.sync.manager
            to com.fasterxml.jackson.databind, javafx.fxml;

    opens at.ralrimex.core.sync.event
            to com.fasterxml.jackson.databind, javafx.fxml;

    // Open conflict package for Jackson reflection if needed
    opens at.ralrimex.core.sync.conflict
            to com.fasterxml.jackson.databind, javafx.fxml;

    opens at.ralrimex.core.models.ui
            to com.fasterxml.jackson.databind, javafx.base;

    opens at.ralrimex.core.sync.bootstrap
            to com.fasterxml.jackson.databind;

    opens at.ralrimex.core.sync.util to com.fasterxml.jackson.databind,
            javafx.fxml;

    opens at.ralrimex.core.sync.conflict.resolution to com.fasterxml.jackson.databind,
            javafx.fxml;

    opens at.ralrimex.core.auth to com.fasterxml.jackson.databind,
            javafx.fxml;

    opens at.ralrimex.core.models.ui.report to com.fasterxml.jackson.databind,
            javafx.fxml;
}
