;; Starts the whole service against the test database and checks that the host-day job turns an
;; event into an entry, while the infrastructure node's event is left out.
(ns puppetlabs.pe-host-action-collector.main-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer :all]
            [puppetlabs.pe-host-action-collector.main :as main]
            [puppetlabs.pe-host-action-collector.test-db :as test-db :refer [db]])
  (:import (java.time Instant)
           (java.util.concurrent ExecutorService TimeUnit)))

(use-fixtures :each test-db/with-clean-db)

(deftest start-test
  (let [dir (test-db/temp-dir)
        ^ExecutorService executor (main/start {:db db
                                               :day-entry {:log-location (str dir "/day-entry")}
                                               :license {:file (str dir "/license.lic") :yaml (str dir "/license.key")}
                                               :infrastructure-nodes ["primary"]
                                               :schedule {:host-day-update 100}})]
    (try
      (test-db/insert-event! "web1" (str (Instant/now)))
      (test-db/insert-event! "primary" (str (Instant/now)))
      (is (= ["web1"]
             ;; Polls up to 100 times at 100 ms, about ten seconds in all, until the first entry
             ;; appears.
             (loop [tries 100]
               (let [targets (map :target (jdbc/query db ["SELECT target FROM host_day"]))]
                 (if (or (seq targets) (zero? tries))
                   targets
                   (do (Thread/sleep 100) (recur (dec tries))))))))
      (finally
        ;; Shutting the executor down keeps its job threads from running on into the next test.
        (.shutdownNow executor)
        (.awaitTermination executor 10 TimeUnit/SECONDS)))))
