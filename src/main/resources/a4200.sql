-- A4200 schema for PostgreSQL. One database serves the three connections: main, conAmefBonuri and
-- conAmef (the device registry). Loading it drops and recreates the schemas and their data.
drop schema if exists a4200_loader cascade;
drop schema if exists a4200_verificari_reg_amef cascade;
drop table if exists a4200_trace;
create schema a4200_loader;
create schema a4200_verificari_reg_amef;

create table a4200_trace (secventa bigint, operatie varchar, durata bigint);

-- main: the registered document (key = the id that the host gives the session) and its fiscal days
create sequence a4200_loader.nr_inregistrare;
create table a4200_loader.mreg (dec_id bigint primary key, an varchar, luna varchar, nui varchar, id_data varchar, cif varchar,
  nr_rap_i varchar, nr_rap_f varchar, tip_amef varchar, nr_inregistrare varchar, data_inregistrare varchar, stare integer, parametri varchar);
create table a4200_loader.zile_fiscale (id bigserial primary key, dec_id bigint, nui varchar, id_z varchar, data_zi varchar,
  validat boolean not null default false);
-- conAmefBonuri: the document on the receipts side
create table a4200_loader.amef_mreg (dec_id bigint, nui varchar, id_data varchar, cif varchar, nr_rap_i varchar, nr_rap_f varchar,
  tip_amef varchar, nr_inregistrare varchar, data_inregistrare varchar, cnt_atentionari_certificat bigint, cnt_atentionari bigint);
-- conAmef: the device registry (certificates in base64, error mask, certificate date yyyyMMdd)
create table a4200_verificari_reg_amef.registru_amef (nui varchar primary key, cif varchar, certificat_principal text,
  certificat_precedent text, tratare_erori varchar, data_certificat varchar);
create table a4200_verificari_reg_amef.atentionari (dec_id bigint, cnt_atentionari_certificat bigint, cnt_atentionari bigint);

-- main
create function a4200_loader.insert_mReg(p_an varchar, p_luna varchar, p_nui varchar, p_id_data varchar, p_cif varchar,
  p_nr_rap_i varchar, p_nr_rap_f varchar, p_tip_amef varchar,
  out message varchar, out type integer, out key bigint, out numar varchar, out data varchar) language plpgsql as $$
begin
  key := current_setting('a4200.dec_id')::bigint;
  numar := nextval('a4200_loader.nr_inregistrare')::varchar;
  data := to_char(now(), 'dd.mm.yyyy');
  delete from a4200_loader.mreg where dec_id = key;
  insert into a4200_loader.mreg (dec_id, an, luna, nui, id_data, cif, nr_rap_i, nr_rap_f, tip_amef, nr_inregistrare, data_inregistrare)
    values (key, p_an, p_luna, p_nui, p_id_data, p_cif, p_nr_rap_i, p_nr_rap_f, p_tip_amef, numar, data);
  type := 0;
end $$;

create function a4200_loader.end_declaratie(p_err integer, p_parametri varchar, out message varchar, out type integer) language plpgsql as $$
begin
  update a4200_loader.mreg set stare = p_err, parametri = p_parametri where dec_id = current_setting('a4200.dec_id')::bigint;
  type := 0;
end $$;

create function a4200_loader.validari_finale(p_id_msj varchar, out message varchar, out type integer) language plpgsql as $$
begin
  update a4200_loader.zile_fiscale set validat = true where id::varchar = p_id_msj;
  type := 0;
end $$;

-- conAmefBonuri: the functions without a key work on the document that the same session registered
create function a4200_loader.insert_mReg(p_nui varchar, p_id_data varchar, p_cif varchar, p_nr_rap_i varchar, p_nr_rap_f varchar,
  p_tip_amef varchar, p_dec_id bigint, p_nr_inregistrare varchar, p_data_inregistrare varchar,
  out message varchar, out type integer) language plpgsql as $$
begin
  insert into a4200_loader.amef_mreg (dec_id, nui, id_data, cif, nr_rap_i, nr_rap_f, tip_amef, nr_inregistrare, data_inregistrare)
    values (p_dec_id, p_nui, p_id_data, p_cif, p_nr_rap_i, p_nr_rap_f, p_tip_amef, p_nr_inregistrare, p_data_inregistrare);
  perform set_config('a4200.amef_dec_id', p_dec_id::varchar, false);
  type := 0;
end $$;

create function a4200_loader.validari_finale(p_cnt_atentionari_certificat bigint, p_cnt_atentionari bigint,
  out message varchar, out type integer) language plpgsql as $$
begin
  update a4200_loader.amef_mreg set cnt_atentionari_certificat = p_cnt_atentionari_certificat, cnt_atentionari = p_cnt_atentionari
    where dec_id = current_setting('a4200.amef_dec_id')::bigint;
  type := 0;
end $$;

-- the earlier rows of the document (p_id)
create function a4200_loader.delete_all(p_id bigint, p_tip_amef varchar, out message varchar, out type integer) language plpgsql as $$
begin
  delete from a4200_loader.amef_mreg where dec_id = p_id;
  delete from a4200_loader.zile_fiscale where dec_id = p_id;
  type := 0;
end $$;

-- conAmef
create function a4200_verificari_reg_amef.verificari_registru_AMEF(p_nui varchar, p_cif varchar, out message varchar, out type integer,
  out cert_princ varchar, out cert_prec varchar, out tratare varchar, out data_cert varchar) language plpgsql as $$
begin
  select r.certificat_principal, r.certificat_precedent, r.tratare_erori, r.data_certificat into cert_princ, cert_prec, tratare, data_cert
    from a4200_verificari_reg_amef.registru_amef r where r.nui = p_nui and r.cif = p_cif;
  if not found then
    message := 'AMEF cu NUI=' || coalesce(p_nui, '') || ' nu este inregistrat pentru CIF=' || coalesce(p_cif, '');
    type := 2;
  else
    type := 0;
  end if;
end $$;

create function a4200_verificari_reg_amef.validari_finale(p_dec_id bigint, p_cnt_atentionari_certificat bigint, p_cnt_atentionari bigint,
  out message varchar, out type integer) language plpgsql as $$
begin
  insert into a4200_verificari_reg_amef.atentionari (dec_id, cnt_atentionari_certificat, cnt_atentionari)
    values (p_dec_id, p_cnt_atentionari_certificat, p_cnt_atentionari);
  type := 0;
end $$;
