;; Host names of the infrastructure nodes, which are not counted as managed hosts. The start sets it
;; from the config.
(ns puppetlabs.pe-host-action-collector.scheduled.infrastructure-nodes)

(def infrastructure-nodes (atom #{}))
