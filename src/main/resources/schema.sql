-- Tables of the host action collector, applied at every start. Statements are split on semicolons.
CREATE TABLE IF NOT EXISTS events (
  id BIGSERIAL PRIMARY KEY,
  target TEXT NOT NULL,
  date TIMESTAMPTZ NOT NULL,
  submission_date TIMESTAMPTZ NOT NULL DEFAULT now(),
  processed BOOLEAN NOT NULL DEFAULT false
);
CREATE INDEX IF NOT EXISTS events_date_idx ON events (date);
CREATE TABLE IF NOT EXISTS host_day (
  target TEXT NOT NULL,
  date DATE NOT NULL,
  first_seen TIMESTAMPTZ,
  last_seen TIMESTAMPTZ,
  had_activity BOOLEAN NOT NULL DEFAULT false,
  removed BOOLEAN NOT NULL DEFAULT false,
  PRIMARY KEY (target, date)
);
