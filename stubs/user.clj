;; Stand-in for three members of later puppetlabs/kitchensink releases that the code calls and that
;; Debian's kitchensink 3.2.1 does not have. Clojure loads user.clj when it starts, so they are
;; added to kitchensink's namespaces before the project's code is compiled, tested or run.
(ns user
  (:require [me.raynes.fs :as fs]
            [puppetlabs.kitchensink.core :as ks]
            [puppetlabs.kitchensink.file])
  (:import (java.nio.file.attribute FileAttribute)))

(intern 'puppetlabs.kitchensink.file 'empty-file-attributes (into-array FileAttribute []))

(intern 'puppetlabs.kitchensink.file 'delete-recursively
        (fn [path] (fs/delete-dir path)))

(intern 'puppetlabs.kitchensink.core 'safe-parse-int
        (fn [s] (when (string? s) (ks/parse-int s))))
